/*
 * Phone-number login by SMS verification code, on top of the partner-login base that adds the
 * third-party login buttons. initView hides both password fields, puts a register action in the
 * title bar and lets the keyboard keys send the code and submit. initData prefills the phone
 * number. doSubmit posts phone and code to the login endpoint; on success the token is copied onto
 * the user, the user is logged in through UserCenter, RESULT_OK is set and the screen closes.
 */
package com.velnerix.ui.fragment;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.UserBean4Save;
import com.velnerix.bean.UserInfoResponse;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.RegisterAty;
import com.velnerix.ui.interfaces.IRefreshable;

public class LoginFragment extends LoginPartnerFragment implements IRefreshable{

	@Override
	public void initView() {
		super.initView();
		
		setTitle(R.string._text_login);
		setRightTitle(R.string._text_register, new View.OnClickListener() {
			public void onClick(View v) {
				WXIntent wxIntent = new WXIntent(VelnerixApp.getLocaPackageName(), RegisterAty.class);
				startPluginActivity(wxIntent);
			}
		});
		
		//输入验证码后，键盘的提交按钮触发登录
		enableKeyboard2SendVerCode();
		enableKeyboard2Submit(edt_veri_code, R.string._text_login);
		
		edt_pwd.setVisibility(View.GONE);
		edt_pwd_confirm.setVisibility(View.GONE);
	}
	
	@Override
	public void initData() {
		super.initData();
		
		// The intent extra wins; only when it is missing or empty is the phone from the saved user
		// info used, and if neither exists setText gets null.
		String phoneNo = getActivity().getIntent().getStringExtra("phone_no");
		if(TextUtils.isEmpty(phoneNo)){
			UserBean4Save infoFromSD = UserCenter.getUserInfoFromSD();
			if(infoFromSD != null){
				phoneNo = infoFromSD.phone;
			}
		}
		edt_tel_no.setText(phoneNo);
		// Puts the cursor after the prefilled digits so typing continues at the end.
		edt_tel_no.setSelection(edt_tel_no.getText().length());
	}
	
	@Override
	protected int getSubmitTextResId() {
		return R.string._text_login;
	}

	@Override
	protected boolean verifying() {
		// Short-circuits: the code is checked only after the phone number passes.
		return verifyingMobileNo()
				&& verifyingVeriCode();
	}
	
	@Override
	protected void doSubmit() {
		setLoadingView();
		OkParams params = new OkParams();
		params.put("phone", strTelNo);
		params.put("code", strVeriCode);
		HttpManager.loadData("post", "/users/login", params,
				new OnRequestListener<UserInfoResponse>() {
					public void loadDataSuccess(UserInfoResponse uir) {
						hideLoadingView();
						if (uir != null) {
							if (uir.isSuccess()) {
								// The token ut comes beside the user object in the reply, not
								// inside it, so it is copied onto the user before UserCenter.Login
								// receives it.
								uir.data.user.ut = uir.data.ut;
								UserCenter.Login(getActivity(), uir.data.user);
								// RESULT_OK tells the activity that opened this screen that login
								// succeeded.
								getActivity().setResult(Activity.RESULT_OK);
								finish();
							} else {
								showToast(uir.errmsg);
							}
						} else {
							// A null reply falls back to the error path and its generic
							// login-failure toast.
							loadDataError(null);
						}
					};

					public void loadDataError(Throwable t) {
						hideLoadingView();
						showToast(R.string._login_login_failure);
					};
				}, UserInfoResponse.class);
	}

	@Override
	public void refresh() {
		// Rerunning initData re-reads the phone number, replacing whatever the user had typed.
		initData();
	}
	
}
