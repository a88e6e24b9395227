package com.velnerix.ui;

import android.os.Bundle;
import android.view.View;

import com.velnerix.bean.event.BindingResultEvent;
import com.velnerix.engine.BindingEngine;
import com.velnerix.enums.AuthPlatform;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.base.BaseVeriCodeFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Binds a phone to the logged-in user (a partner login without one is sent here by
 * UserCenter.toBinding): phone and SMS code, then BindingEngine; it closes once the binding succeeds.
 */
public class BindPhoneAty extends BaseAty {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new BindPhoneFragment(), "bind").commitAllowingStateLoss();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBinding(BindingResultEvent evt) {
        if (evt.platform != AuthPlatform.phone) {
            return;
        }
        hideLoadingView();
        showToast(evt.message);
        if (evt.success) {
            finish();
        }
    }

    /**
     * The code form of the base fragment, with the password fields hidden.
     */
    public static class BindPhoneFragment extends BaseVeriCodeFragment {

        @Override
        public void initView() {
            super.initView();
            setTitle(R.string._bind_phone_title);
            enableKeyboard2SendVerCode();
            enableKeyboard2Submit(edt_veri_code, R.string._bind_phone_submit);
            edt_pwd.setVisibility(View.GONE);
            edt_pwd_confirm.setVisibility(View.GONE);
        }

        @Override
        protected int getSubmitTextResId() {
            return R.string._bind_phone_submit;
        }

        @Override
        protected boolean verifying() {
            return verifyingMobileNo() && verifyingVeriCode();
        }

        @Override
        protected void doSubmit() {
            setLoadingView();
            // For a phone the openid is the number and the token the SMS code.
            new BindingEngine().binding(getActivity(), AuthPlatform.phone, strTelNo, strVeriCode);
        }
    }
}
