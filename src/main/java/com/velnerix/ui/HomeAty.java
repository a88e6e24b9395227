/*
 * Hosts two tab fragments in one container and switches them by showing one and hiding the other,
 * so each keeps its view and state. onCreate starts MessageService, records the package name and
 * registers for share results, which onDestroy undoes. The live tab opens a chooser instead of a
 * page.
 */
package com.velnerix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
 * The main screen: the home feed and the Mine tab, with the entry to go live or to create a forecast
 * between them. It keeps the message service running so the Mine tab gets its message, fan and task
 * news.
 */
public class HomeAty extends BaseAty implements View.OnClickListener {
    /**
     * Static and filled on each onCreate, so it stays null until this screen has been created
     * once.
     */
    public static String PACKAGE_NAME;

    private Fragment mHomeFragment;
    private Fragment mMineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE_NAME = getPackageName();
        setContentView(R.layout.activity_home);
        // Called on every create; a service that is already running only gets another start
        // command.
        startService(new Intent(that, MessageService.class));

        // After recreation the fragment manager has restored both tagged fragments, so they are
        // looked up rather than added again.
        mHomeFragment = getSupportFragmentManager().findFragmentByTag("home");
        mMineFragment = getSupportFragmentManager().findFragmentByTag("mine");
        if (mHomeFragment == null || mMineFragment == null) {
            mHomeFragment = new HomePageFragment();
            mMineFragment = new PersonalSelfInfoFragment();
            // Both go into the same container in one transaction with Mine hidden, so home is what
            // shows first.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_content, mHomeFragment, "home")
                    .add(R.id.fl_content, mMineFragment, "mine")
                    .hide(mMineFragment)
                    .commit();
        }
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
        // Without a threadMode the handler runs on the thread that posted the event.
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
                // Go live at once, or announce a live with a forecast.
                new AlertDialog.Builder(that).setItems(new String[]{getString(R.string.home_tab_live),
                        getString(R.string._video_start_forecast_text)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 starts a live, item 1 a forecast.
                        NewLiveAty.newInstance(that, which == 0 ? NewLiveAty.TYPE_LIVE : NewLiveAty.TYPE_FORECAST);
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * The selection of the two tab labels follows the fragment shown; the live label is never
     * selected.
     */
    private void showTab(Fragment show, Fragment hide) {
        getSupportFragmentManager().beginTransaction().show(show).hide(hide).commit();
        findViewById(R.id.tv_tab_home).setSelected(show == mHomeFragment);
        findViewById(R.id.tv_tab_mine).setSelected(show == mMineFragment);
    }
}
