/*
 * Runs the first registration step, where the user enters a phone number and an SMS code and
 * accepts the user agreement. The password fields from LoginPartnerFragment are hidden. On submit,
 * verifying checks the agreement, number and code in that order, and doSubmit asks the server to
 * verify the code. When the code is accepted, it opens RegisterStep2Aty with the phone number and
 * code.
 */
package com.velnerix.ui.fragment;

import android.view.View;
import android.widget.TextView;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.RegisterStep2Aty;
import com.velnerix.ui.UserAgreementAty;

public class RegisterFragment extends LoginPartnerFragment {

	/**
	 * Its selected state is used as the agreement checkbox. It starts selected and each tap flips
	 * it.
	 */
	private TextView txt_user_agreement_title;

	public void initView() {
		super.initView();
		setTitle(R.string._text_register);
		// The right-hand "login" action only closes this screen.
		setRightTitle(R.string._text_login, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The middle layout is added to the base's mid container before the lookups below, so
		// findViewById can reach its views.
		View midView = View.inflate(getActivity(), R.layout.fragment_register_mid, null);
		getMidView().addView(midView);
		TextView txt_user_agreement = (TextView) findViewById(R.id.txt_user_agreement);
		txt_user_agreement_title = (TextView) findViewById(R.id.txt_user_agreement_title);

		txt_user_agreement.setOnClickListener(this);
		txt_user_agreement_title.setOnClickListener(this);

		txt_user_agreement_title.setSelected(true);

		enableKeyboard2SendVerCode();// 键盘发送验证码
		enableKeyboard2Submit(edt_veri_code, R.string._register_next); // 提交
		edt_pwd.setVisibility(View.GONE);// 密码
		edt_pwd_confirm.setVisibility(View.GONE);// 再次输入密码
	}

	protected int getSubmitTextResId() {
		return R.string._register_next;
	}

	@Override
	protected boolean verifying() {
		// && stops at the first failed check, so only one problem is reported at a time, and the
		// agreement is checked first.
		return verifyingUserAgreement() && verifyingMobileNo() && verifyingVeriCode();
	}

	/**
	 * The phone number and code are posted to the verify endpoint. A null response is handled as a
	 * failure, and a server rejection shows the server's errmsg.
	 */
	protected void doSubmit() {
		setLoadingView();
		OkParams params = new OkParams();
		params.put("phone", strTelNo);
		params.put("code", strVeriCode);
		HttpManager.loadData("post", "/users/verify_sms_code", params, new OnRequestListener<EmptyResponse>() {

			@Override
			public void loadDataSuccess(EmptyResponse response) {
				hideLoadingView();
				if (response != null) {
					if (response.isSuccess()) {
						RegisterStep2Aty.newInstance(getActivity(), strTelNo, strVeriCode);
					} else {
						showToast(response.errmsg);
					}
				} else {
					loadDataError(null);
				}
			}

			@Override
			public void loadDataError(Throwable t) {
				hideLoadingView();
				showToast(R.string._code_verify_fail);
			}
		}, EmptyResponse.class);
	}

	/**
	 * Gives the base class the registration action for its SMS code request.
	 */
	protected String getVerAction() {
		return ACTION_REG;
	}

	@Override
	public void onClick(View v) {
		// The base handles its own buttons first, and then this switch handles the agreement
		// views.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.txt_user_agreement_title:
			txt_user_agreement_title.setSelected(!txt_user_agreement_title.isSelected());
			break;

		case R.id.txt_user_agreement:
			openUserAgreement();
			break;
		}
	}

	private void openUserAgreement() {
		// The agreement screen is opened as a plugin activity under the app's local package name.
		WXIntent wxIntent = new WXIntent(VelnerixApp.getLocaPackageName(), UserAgreementAty.class);
		startPluginActivity(wxIntent);
	}

	/**
	 * 检查用户服务条款
	 */
	private boolean verifyingUserAgreement() {
		if (!txt_user_agreement_title.isSelected()) {
			showToast(R.string._register_user_licence_unchecked);
			return false;
		}
		return true;
	}
}
