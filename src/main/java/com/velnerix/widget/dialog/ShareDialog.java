/*
 * Builds a share picker as a dialog fragment with six targets in two rows of three, and routes
 * each tap to a ShareUtils call for the object given through setShareObject. onCreateView converts
 * dip sizes and builds the views, then onActivityCreated sizes and places the window and records
 * which client apps are installed. The click listener reads those flags, so it depends on that
 * lifecycle order. The IWXAPI and Tencent handles are created lazily and cached in fields. Any tap
 * that passes the network check logs a MobclickAgent event or shows a toast, and then always ends
 * in dismiss(), even when it only warns about a missing or outdated app.
 */
package com.velnerix.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.velnerix.application.VelnerixApp;
import com.velnerix.magicsdk.core.Size;
import com.velnerix.huangfeng.R;
import com.velnerix.share.ShareUtils;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.Utility;
import com.velnerix.widget.util.ButtonType;

public class ShareDialog extends BaseDialogFragment {
	/**
	 * Pixel sizes from 52, 10 and 6 dip are set in onCreateView before getShareView builds the
	 * cells. initDialogLayout reads them, so building cells any earlier would give zero-sized
	 * buttons and no padding.
	 */
	private int dip52;
	private int dip10;
	private int dip6;
	private IWXAPI mWXApi;
	private Tencent mTencent;
	/**
	 * These flags are filled once in onActivityCreated and read only by the click listener. They
	 * are not refreshed while the dialog stays open.
	 */
	private boolean mQQExist;
	private boolean mWXExist;
	private boolean mSupportGroup;
	/**
	 * The payload is handed unchanged to ShareUtils, both for the analytics type id and for the
	 * share call itself. It stays null unless setShareObject runs before a tap.
	 */
	private Object mShareObject;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Size size = new Size(AndroidUtils.getScreenWidth(getActivity()), AndroidUtils.getScreenHeight(getActivity()));

		// The window takes the shorter screen side as its width. On a 1920x1080 landscape screen
		// it is 1080 wide and centered; on a 1080x1920 portrait screen it is 1080 wide and pinned
		// to the bottom.
		boolean isLand = size.width > size.height;
		int dialogWidth = isLand ? size.height : size.width;

		Window window = getDialog().getWindow();
		window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

		window.setGravity(isLand ? Gravity.CENTER : Gravity.BOTTOM);

		mQQExist = Utility.isApkInstalled(VelnerixApp.getAppContext(), "com.tencent.mobileqq");

		IWXAPI api = getWXApi();
		mWXExist = api.isWXAppInstalled();
		// Group sharing is allowed only when the installed client reports an API level at or above
		// this threshold. A lower level makes the group button show a toast instead of sharing.
		mSupportGroup = api.getWXAppSupportAPI() >= 553779201;

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The animation is set on the window attributes before the content view is returned.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.PopUpBottomAnimation;

		Context context = inflater.getContext();
		dip52 = AndroidUtils.dip2px(context, 52);
		dip10 = AndroidUtils.dip2px(context, 10);
		dip6 = AndroidUtils.dip2px(context, 6);
		return getShareView();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), R.style.custom_dlg);
	}

	/**
	 * Returns this so the call can chain after construction, as in new
	 * ShareDialog().setShareObject(obj).
	 */
	public ShareDialog setShareObject(Object obj) {
		mShareObject = obj;
		return this;
	}

	/**
	 * Returns null when the fragment has no activity or when inflation throws. The inflated layout
	 * must contain dialogContainer, to which two horizontal rows are appended.
	 */
	private View getShareView() {
		Context context = getActivity();
		if (context == null) {
			return null;
		}

		// Create view by xml file
		View view = null;
		try {
			view = View.inflate(context, R.layout.fragment_dialog_share, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (view == null) {
			return null;
		}
		LinearLayout rootview = (LinearLayout) view.findViewById(R.id.dialogContainer);
		rootview.setOrientation(LinearLayout.VERTICAL);
		// Each ButtonType constant becomes the view id of its cell, which is how the single shared
		// listener tells the targets apart.
		final int SHARE_SINA = ButtonType.SINA_WEIBO_POSITION;
		final int SHARE_WX_FRIENDS = ButtonType.WEIXIN_FRIEND_POSITION;
		final int SHARE_WX_GROUP = ButtonType.WEIXIN_GROUP_POSITION;
		final int SHARE_QQ = ButtonType.TENCENT_POSITION;
		final int SHARE_QZONE = ButtonType.QZONE_POSITION;
		final int SHARE_URL = ButtonType.COPY_URL_POSITION;

		View.OnClickListener clickListener = getShareClickListener();

		LinearLayout containter;

		containter = new LinearLayout(getContext());
		containter.setOrientation(LinearLayout.HORIZONTAL);
		rootview.addView(containter);

		LinearLayout sina = initDialogLayout(context, SHARE_SINA, R.drawable.btn_weibo_bg, R.string._text_sinaweibo, clickListener);
		containter.addView(sina);
		LinearLayout wxfriends = initDialogLayout(context, SHARE_WX_FRIENDS, R.drawable.btn_wxfriend_bg, R.string._text_wxfriend, clickListener);
		containter.addView(wxfriends);
		LinearLayout wxgroup = initDialogLayout(context, SHARE_WX_GROUP, R.drawable.btn_wxgroup_bg, R.string._text_wxgroup, clickListener);
		containter.addView(wxgroup);


		containter = new LinearLayout(getContext());
		containter.setOrientation(LinearLayout.HORIZONTAL);
		rootview.addView(containter);

		LinearLayout qq = initDialogLayout(context, SHARE_QQ, R.drawable.btn_qq_bg, R.string._text_qq, clickListener);
		containter.addView(qq);

		LinearLayout qzone = initDialogLayout(context, SHARE_QZONE, R.drawable.btn_qzone_bg, R.string._text_qzone, clickListener);
		containter.addView(qzone);

		LinearLayout copy = initDialogLayout(context, SHARE_URL, R.drawable.btn_copy_url_bg, R.string._share_copy_url, clickListener);
		containter.addView(copy);


		return view;
	}


	@NonNull
	private View.OnClickListener getShareClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				if (act == null) {
					return;
				}

				int position = v.getId();
				// Copying the link (COPY_URL_POSITION) is the only action allowed offline. Offline taps
				// on other targets toast and leave the dialog open.
				if (!AndroidUtils.isNetworkAvailable(act) && position != ButtonType.COPY_URL_POSITION) {
					showToast(R.string._network_no_net);
				}else{
					// The type id is computed once per tap and passed as the event label to
					// whichever MobclickAgent event the switch fires.
					final String typeid = ShareUtils.getTypid(mShareObject);

					switch (v.getId()) {
					case ButtonType.SINA_WEIBO_POSITION: {
						MobclickAgent.onEvent(act,"ShareToSina",typeid);
						ShareUtils.shareToSina(getActivity(), mShareObject);
						break;
					}
					case ButtonType.WEIXIN_FRIEND_POSITION: {
						// A missing client shows a toast but still falls through to dismiss()
						// below.
						if (mWXExist) {
							MobclickAgent.onEvent(act,"ShareToWXFriend",typeid);
							ShareUtils.shareToWxFriend(act, mShareObject, getWXApi());
						} else {
	                    	showToast(R.string._share_wx_uninstall);
	                    }
						break;
					}
					case ButtonType.WEIXIN_GROUP_POSITION: {
						if (mSupportGroup) {
							MobclickAgent.onEvent(act,"ShareToWXGroup",typeid);
							ShareUtils.shareToWxGroup(act, mShareObject, getWXApi());
						} else {
	                    	showToast(R.string._share_wx_low);
	                    }
						break;
					}
					case ButtonType.QZONE_POSITION: {
						if (mQQExist) {
							MobclickAgent.onEvent(act,"ShareToQZone",typeid);
							ShareUtils.shareToQzone(getTencent(), act, mShareObject);
						} else {
	                    	showToast(R.string._share_qq_uninstall);
	                    }
						break;
					}
					case ButtonType.TENCENT_POSITION: {
						if (mQQExist) {
							MobclickAgent.onEvent(act,"ShareToQQ",typeid);
							ShareUtils.shareToQQ(getTencent(), act, mShareObject);
						} else {
	                    	showToast(R.string._share_qq_uninstall);
	                    }
						break;
					}
					// Copy is the only branch that shows a toast after a real share action. It is
					// also the only target reachable while offline.
					case ButtonType.COPY_URL_POSITION: {
						MobclickAgent.onEvent(act,"ShareToCopy",typeid);
						ShareUtils.shareToCopy(act, mShareObject);
						showToast(R.string._share_copy_success);
					}
					}
					dismiss();
				}
			}
		};
	}

	/**
	 * The instance is created on first use and reused for later QQ and QZone taps from the same
	 * dialog instance.
	 */
	private Tencent getTencent() {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", VelnerixApp.getAppContext());
		}
		return mTencent;
	}

	private IWXAPI getWXApi() {
		if (mWXApi == null) {
			// The app is registered right after creation, so every later caller of getWXApi gets
			// an already registered handle.
			mWXApi = WXAPIFactory.createWXAPI(VelnerixApp.getAppContext(), "YOUR_WX_APP_ID", true);
			mWXApi.registerApp("YOUR_WX_APP_ID");
		}
		return mWXApi;
	}

	private LinearLayout initDialogLayout(Context context, int id, int imgId, int strId, View.OnClickListener listener) {
		LinearLayout container = new LinearLayout(context);

		// A width of 0 with weight 1 gives each of the three cells an equal share of the row. For
		// example, a 1080px row gives 360px per cell.
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		containerParams.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dip52, dip52);
		buttonParams.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.topMargin = dip6;
		textParams.gravity = Gravity.CENTER;


		Button btn = new Button(context);
		// The button does not consume touches, so a tap on the icon reaches the container, which
		// holds the listener.
		btn.setClickable(false);
		btn.setId(id);
		btn.setBackgroundResource(imgId);

		TextView textView = new TextView(context);
		textView.setText(strId);
		textView.setSingleLine();
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		textView.setTextColor(context.getResources().getColor(R.color.main_color_dark_level2));

		TextPaint textPaint = textView.getPaint();
		// setFlags replaces all existing paint flags with fake bold, so dither and anti-alias must
		// be switched back on afterwards.
		textPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);

		container.setPadding(0, dip10, 0, dip10);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(containerParams);
		container.addView(btn, buttonParams);
		container.addView(textView, textParams);
		container.setOnClickListener(listener);

		// The container gets the same id as its button, because the listener reads the id of the
		// clicked container.
		container.setId(id);
		container.setBackgroundResource(R.drawable.tran_click_bg_on_main_bg);
		return container;
	}
}
