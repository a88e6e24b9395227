/*
 * Abstract base for login screens that adds a row of third-party login buttons below the
 * verification-code form. initView inflates that row into the bottom view and hides the WeChat and
 * QQ buttons when their helpers report no support; Weibo is always wired. A click shows the
 * loading view and starts that helper's login, and if the helper returns false the loading view is
 * hidden again. onStop hides it too, so it doesn't stay up after the page is left.
 */
package com.velnerix.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import com.velnerix.huangfeng.R;
import com.velnerix.huangfeng.qqapi.QQLoginHelper;
import com.velnerix.huangfeng.wbapi.WBLoginHelper;
import com.velnerix.huangfeng.wxapi.WXLoginHelper;
import com.velnerix.ui.base.BaseVeriCodeFragment;

public abstract class LoginPartnerFragment extends BaseVeriCodeFragment{

	private View space;
	private ImageView btn_weixin, btn_weibo, btn_qq;
	
	@Override
	public void initView() {
		super.initView();
		
		View bottomView = View.inflate(getActivity(), R.layout.fragment_login_bottom, null);
		getBottomView().addView(bottomView);
		
		btn_weixin = (ImageView)findViewById(R.id.btn_weixin);
		btn_weibo = (ImageView)findViewById(R.id.btn_weibo);
		btn_qq = (ImageView)findViewById(R.id.btn_qq);
		
		initPartnerLogin();
	}

	private void initPartnerLogin() {
		boolean isSupportWX = WXLoginHelper.getInstance().isSupported(getActivity());
		if(!isSupportWX){
			btn_weixin.setVisibility(View.GONE);
		}else{
			btn_weixin.setOnClickListener(this);
		}
		
		boolean isSupportQQ = QQLoginHelper.getInstance().isSupported(getActivity());
		if(!isSupportQQ){
			btn_qq.setVisibility(View.GONE);
		}else{
			btn_qq.setOnClickListener(this);
		}
		
		btn_weibo.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles its own clicks first; ids not listed below fall through
		// untouched.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_weibo:
			onWeiBoClicked(v);
			break;
		case R.id.btn_weixin:
			onWeixinClicked(v);
			break;
		case R.id.btn_qq:
			onQQClicked(v);
			break;
		}
	}
	
	private void onWeiBoClicked(View v){
		setLoadingView();
		WBLoginHelper wb = WBLoginHelper.getInstance();
		if(!wb.login(getActivity())){
			showToast(R.string._login_weibo_failed);
			hideLoadingView();
		}
	}
	
	private void onWeixinClicked(View v){
		
		setLoadingView();
		
		WXLoginHelper wx = WXLoginHelper.getInstance();
		
		if(!wx.login(getActivity(), false)){
			showToast(R.string._login_weixin_failed);
			hideLoadingView();
		}
	}
	
	private void onQQClicked(View v){
		
		setLoadingView();
		
		boolean res = QQLoginHelper.getInstance().login(getActivity(), false);
		// Unlike the Weibo and WeChat paths, a failed QQ start hides the loading view but shows no
		// toast.
		if(!res){
			hideLoadingView();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//离开页面时停止加载动画
		hideLoadingView();
	}

}
