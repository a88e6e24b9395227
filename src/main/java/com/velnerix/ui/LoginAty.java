/*
 * Hosts the login fragment and reports its outcome, listening on EventBus for login state, loading
 * and cancel events. It starts through the plugin loader and can carry caller extras and a request
 * code. After a successful login it closes, unless the account has no binding, in which case the
 * binding flow opens first. finish gives the caller an activity result with user_id and ut when
 * logged in, and posts one LoginResultEvent tagged with the request code. Third-party login
 * results come back through onActivityResult to the QQ and Weibo helpers.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.event.LoginLoadingEvent;
import com.velnerix.bean.event.LoginResultEvent;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.bean.event.LoginUserCancelledEvent;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.huangfeng.qqapi.QQLoginHelper;
import com.velnerix.huangfeng.wbapi.WBLoginHelper;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.fragment.LoginFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginAty extends BaseAty {
    /**
     * Set only by a successful LoginStateEvent; backing out leaves it false, and finish reports it
     * in the result event.
     */
    private boolean isSuccess = false;
    private LoginFragment login;

    public static void start(Context ctx) {
        start(ctx, -1);
    }

    /**
     * -1 means no request code; every overload ends in the four-argument form.
     */
    public static void start(Context ctx, int requestCode) {
        start(ctx, null, requestCode);
    }

    public static void start(Context ctx, Intent data) {
        start(ctx, data, -1);
    }

    public static void start(Context ctx, Intent data, int requestCode) {
        // Any context that is not a BaseAty is ignored, so no screen opens.
        if (ctx instanceof BaseAty) {
            WXIntent intent;
            // The caller's extras are kept by retargeting the given intent at this class and
            // wrapping it, and the plugin package and class are then set on the wrapper.
            if (data != null) {
                data.setClass(VelnerixApp.getAppContext(), LoginAty.class);
                intent = new WXIntent(data);
                intent.setPluginPackage(VelnerixApp.getLocaPackageName());
                intent.setPluginClass(LoginAty.class);
            } else {
                intent = new WXIntent(VelnerixApp.getLocaPackageName(), LoginAty.class);
            }
            // The callback extra is added only for a real request code, which is why
            // getLoginResultEvent falls back to -1.
            if (requestCode != -1)
                intent.putExtra(LoginResultEvent.LOGIN_RESULT_CALLBACK, requestCode);
            ((BaseAty) ctx).startPluginActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Slides the screen in from the right; finish plays the mirror animation when closing.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // replace keeps a single LoginFragment in the container, and the field holds it so
        // onNewIntent can refresh it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, (login = new LoginFragment()), "login").commitAllowingStateLoss();
        // Registration lasts until onDestroy, so the handlers below receive events for the whole
        // life of the screen.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent only refreshes the existing fragment; getIntent still returns the first
        // intent, so the request code that finish reports does not change.
        login.refresh();
    }

    private LoginResultEvent getLoginResultEvent(boolean isSuccess) {
        LoginResultEvent loginResultEvent = new LoginResultEvent(isSuccess);
        // Without the extra (start called with -1), the callback code reads as -1.
        loginResultEvent.login_result_callback = getIntent().getIntExtra(LoginResultEvent.LOGIN_RESULT_CALLBACK, -1);
        return loginResultEvent;
    }

    @Override
    public void finish() {
        // LoginFragment finishes the screen after the login that already finished it here; the
        // asking screen must get one result, or it resumes its action twice.
        if (isFinishing()) {
            return;
        }
        if (UserCenter.isLogin()) {
            Intent intent = new Intent();
            intent.putExtra("user_id", UserCenter.user().user_id);
            intent.putExtra("ut", UserCenter.user().ut);
            setResult(RESULT_OK, intent);
        }
        // The first call to finish posts one result event, whether the user logged in or backed out.
        EventBus.getDefault().post(getLoginResultEvent(isSuccess));
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Priority 1 runs this handler before lower-priority subscribers of the same event; when
     * binding is still needed it cancels delivery, so they never see the success, and it opens the
     * binding flow instead of finishing.
     */
    @Subscribe(priority = 1)
    public void onEventLogin(LoginStateEvent evt) {
        hideLoadingView();
        if (evt.isSuccess) {
            isSuccess = true;
            if (UserCenter.isBinding()) {
                finish();
            } else {
                EventBus.getDefault().cancelEventDelivery(evt);
                UserCenter.toBinding(that);
            }
        } else {
            showToast(R.string._login_login_failure);
        }
    }

    /**
     * Cancelling third-party login only removes the loading view; the screen stays open for
     * another try.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCancel(LoginUserCancelledEvent event) {
        hideLoadingView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventLoading(LoginLoadingEvent evt) {
        if (evt.isLoading) {
            setLoadingView();
        } else {
            hideLoadingView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 第三方登录
        if (requestCode == 11101 && resultCode == RESULT_OK) {
            QQLoginHelper.getInstance().onLoginResult(data);
        }

        WBLoginHelper.onLoginResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
