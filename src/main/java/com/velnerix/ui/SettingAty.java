/*
 * Settings screen that inflates a generic fragment container and fills it with MoreFragment when
 * data initialisation runs; the activity itself only sets the title.
 */
package com.velnerix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.ui.fragment.MoreFragment;

/**
 * 设置界面
 */
public class SettingAty extends BaseLoadingAty {

    private Fragment moreFragment;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return that.getLayoutInflater().inflate(R.layout.activity_commoncontainer_for_fragment, null);
    }

    @Override
    public void initView() {
        setTitle(R.string._text_setting);
    }

    @Override
    public void initData() {
        FragmentManager fman = that.getSupportFragmentManager();
        FragmentTransaction ft = fman.beginTransaction();
        // replace swaps out whatever fl_fragment already holds, so the container ends up holding
        // only this MoreFragment.
        ft.replace(R.id.fl_fragment, new MoreFragment());
        ft.commit();
    }
}
