/*
 * Shows a fixed "about" screen. Its only changing content is the app's version name, which
 * initView formats into a string resource.
 */
package com.velnerix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.util.AndroidUtils;

/**
 * 关于我们
 */
public class AboutUsAty extends BaseLoadingAty {

    public static final String TAG = "AboutUsAty";

    private TextView tv_version_name;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return View.inflate(that, R.layout.activity_about_us, null);
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

    @Override
    public void initView() {
        setTitle(R.string._more_about_us);
        tv_version_name = (TextView) findViewById(R.id.tv_version_name);
        // The _about_version_name format string needs one placeholder, which receives
        // AndroidUtils.getVersionName(that).
        tv_version_name.setText(String.format(getString(R.string._about_version_name), AndroidUtils.getVersionName(that)));
    }
}
