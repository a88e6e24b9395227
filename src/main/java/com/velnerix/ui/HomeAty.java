package com.velnerix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.engine.ShareEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.service.MessageService;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.fragment.HomePageFragment;
import com.velnerix.ui.fragment.PersonalSelfInfoFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The main screen: the home feed and the Mine tab, with the go-live entry between them. It keeps
 * the message service running so the Mine tab gets its message, fan and task news.
 */
public class HomeAty extends BaseAty implements View.OnClickListener {
    public static String PACKAGE_NAME;

    private Fragment mHomeFragment;
    private Fragment mMineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE_NAME = getPackageName();
        setContentView(R.layout.activity_home);
        startService(new Intent(that, MessageService.class));

        mHomeFragment = new HomePageFragment();
        mMineFragment = new PersonalSelfInfoFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_content, mHomeFragment)
                .add(R.id.fl_content, mMineFragment)
                .hide(mMineFragment)
                .commit();
        findViewById(R.id.tv_tab_home).setOnClickListener(this);
        findViewById(R.id.tv_tab_live).setOnClickListener(this);
        findViewById(R.id.tv_tab_mine).setOnClickListener(this);
        findViewById(R.id.tv_tab_home).setSelected(true);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** A share finished on any platform: reported to the server. */
    @Subscribe
    public void onEventShareResp(ShareRespEvent event) {
        ShareEngine.shareFinish(that, event.otherParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_home:
                showTab(mHomeFragment, mMineFragment);
                break;
            case R.id.tv_tab_mine:
                showTab(mMineFragment, mHomeFragment);
                break;
            case R.id.tv_tab_live:
                NewLiveAty.newInstance(that);
                break;
            default:
                break;
        }
    }

    private void showTab(Fragment show, Fragment hide) {
        getSupportFragmentManager().beginTransaction().show(show).hide(hide).commit();
        findViewById(R.id.tv_tab_home).setSelected(show == mHomeFragment);
        findViewById(R.id.tv_tab_mine).setSelected(show == mMineFragment);
    }
}
