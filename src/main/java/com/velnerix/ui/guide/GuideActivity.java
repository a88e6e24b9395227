package com.velnerix.ui.guide;

import android.os.Bundle;
import android.view.View;

import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.base.BaseAty;

/**
 * Shown on the first run only: a welcome page whose button goes on to the home screen.
 */
public class GuideActivity extends BaseAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPluginActivity(new WXIntent(getPackageName(), HomeAty.class));
                finish();
            }
        });
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }
}
