/*
 * Hosts RegisterFragment as its only content and follows login progress over EventBus: a
 * successful LoginStateEvent closes the screen, LoginLoadingEvent shows or hides the loading view,
 * and LoginUserCancelledEvent hides it. onActivityResult passes third-party login results to the
 * QQ and Weibo helpers.
 */
package com.velnerix.ui;

import android.content.Intent;
import android.os.Bundle;

import com.velnerix.bean.event.LoginLoadingEvent;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.bean.event.LoginUserCancelledEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.huangfeng.R;
import com.velnerix.huangfeng.qqapi.QQLoginHelper;
import com.velnerix.huangfeng.wbapi.WBLoginHelper;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.fragment.RegisterFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterAty extends BaseAty {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // commitAllowingStateLoss commits even if the activity state has already been saved, where
        // commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new RegisterFragment(), "register").commitAllowingStateLoss();
        // Registered after the fragment is added and unregistered before super.onDestroy.
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * With no thread mode given, the event is delivered on the thread that posted it.
     */
    @Subscribe(priority = 0)
    public void onEventLogin(LoginStateEvent evt) {
        if (evt.isSuccess) {
            finish();
        }
    }
    
    /**
     * Other Event subtypes reach this method and are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        if (event instanceof LoginUserCancelledEvent) {
            hideLoadingView();
        }else if (event instanceof LoginLoadingEvent) {
            LoginLoadingEvent evt = (LoginLoadingEvent) event;
            if(evt.isLoading) {
                setLoadingView();
            }else {
                hideLoadingView();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ 登录的请求码
        if (requestCode == 11101) {
            if (resultCode == RESULT_OK) {
                // The QQ helper gets only OK results for its request code, while WBLoginHelper
                // receives every result with its request code; super runs last.
                QQLoginHelper.getInstance().onLoginResult(data);
            }
        }
        WBLoginHelper.onLoginResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

}
