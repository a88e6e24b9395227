/*
 * Builds two custom dialogs: a bottom sharing sheet and a dialog that shows only an image.
 * showSharingDialog inflates a layout and adds one item per share target, each built by
 * initDialogLayout. Every item gets the same ButtonListener, which maps the clicked view's id to a
 * ButtonType position and hands it, with the dialog, to the caller's AlertViewClick. The id
 * constants tie these steps together: an item's layout id must match a branch in ButtonListener,
 * or its taps are ignored. Both show methods return null when inflation throws InflateException.
 */
package com.velnerix.widget.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;

public class DialogTools {

	public static final String TAG = "DialogTools";

	/**
	 * Ids are set on share item layouts and buttons with setId and compared in
	 * ButtonListener.onClick. Each layout and button pair maps to one position; if two ids were
	 * equal, the earlier branch in onClick would win.
	 */
	private static final int SINA_LAYOUT_ID = 0xde;
	private static final int TENCT_LAYOUT_ID = 0xdf;
	private static final int WEIXIN_LAYOUT_ID = 0xe1;

	private static final int SINA_BUTTON_ID = 0x6f;
	private static final int TENCT_BUTTON_ID = 0x70;
	private static final int WEIXIN_BUTTON_ID = 0x72;

	private static final int COPY_LAYOUT_ID = 0xe4;
	private static final int GROUP_LAYOUT_ID = 0xe2;
	private static final int TENCENT_LAYOUT_ID = 0xe3;
	private static final int QZONE_LAYOUT_ID = 0xe0;

	private static final int COPY_BUTTON_ID = 0x76;
	private static final int GROUP_BUTTON_ID = 0x73;
	private static final int TENCENT_BUTTON_ID = 0x75;
	private static final int QZONE_BUTTON_ID = 0x71;

	/**
	 * Receives the ButtonType position of the tapped item, plus the dialog so the handler can
	 * close it.
	 */
	public interface AlertViewClick {
		public void onClick(int position, Dialog fragmentDialog);
	}

	/**
	 * One instance serves every item of one dialog. It keeps that dialog so the callback can
	 * cancel it.
	 */
	private static class ButtonListener implements View.OnClickListener {

		Dialog dialog;
		AlertViewClick viewClick;

		public ButtonListener(AlertViewClick _click, Dialog _dialog) {
			viewClick = _click;
			dialog = _dialog;
		}

		@Override
		public void onClick(View v) {
			// Items are told apart only by view id. For example, tapping the group item, whose
			// layout id is GROUP_LAYOUT_ID, reports WEIXIN_GROUP_POSITION, while an id that
			// matches no branch does nothing.
			int id = v.getId();
			if (id == SINA_BUTTON_ID || id == SINA_LAYOUT_ID) {
				viewClick.onClick(ButtonType.SINA_WEIBO_POSITION, dialog);
			} else if (id == TENCT_BUTTON_ID || id == TENCT_LAYOUT_ID) {
				viewClick.onClick(ButtonType.TENCT_WEIBO_POSITION, dialog);
			} else if (id == WEIXIN_BUTTON_ID || id == WEIXIN_LAYOUT_ID) {
				viewClick.onClick(ButtonType.WEIXIN_FRIEND_POSITION, dialog);
			}else if (id == GROUP_BUTTON_ID || id == GROUP_LAYOUT_ID) {
				viewClick.onClick(ButtonType.WEIXIN_GROUP_POSITION, dialog);
			}else if (id == QZONE_BUTTON_ID || id == QZONE_LAYOUT_ID) {
				viewClick.onClick(ButtonType.QZONE_POSITION, dialog);
			}else if (id == TENCENT_BUTTON_ID || id == TENCENT_LAYOUT_ID) {
				viewClick.onClick(ButtonType.TENCENT_POSITION, dialog);
			}else if (id == COPY_BUTTON_ID || id == COPY_LAYOUT_ID) {
				viewClick.onClick(ButtonType.COPY_URL_POSITION, dialog);
			}
		}

	}
	
	/**
	 * Returns the shown dialog, or null if inflating the layout fails. Items are appended in this
	 * order: WX friend, the WX group item only when supportWxGroup is true, QQ, then copy URL.
	 */
	public static Dialog showSharingDialog(final Context context, boolean qqExist, boolean wxExist,boolean supportWxGroup,
			AlertViewClick viewClick) {
		final Dialog alertDialog = new Dialog(context, R.style.custom_dlg);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		try {
			view = inflater.inflate(R.layout.fragment_dialog_share, null); // 自定义视图
		} catch (InflateException e) {
			e.printStackTrace();
			return null;
		}

		// The inflated layout must contain this container; every share item is added to it.
		LinearLayout container = (LinearLayout) view.findViewById(R.id.dialogContainer);

		ButtonListener ls = new ButtonListener(viewClick, alertDialog);

		LinearLayout weixinChild = initDialogLayout(context, WEIXIN_BUTTON_ID,
				R.drawable.btn_wxfriend_bg, R.string._text_wxfriend,
				WEIXIN_LAYOUT_ID, ls);
		container.addView(weixinChild);
		
		if(supportWxGroup){
			LinearLayout groupChild = initDialogLayout(context, GROUP_BUTTON_ID,
					R.drawable.btn_wxgroup_bg, R.string._text_wxgroup,
					GROUP_LAYOUT_ID, ls);
			container.addView(groupChild);
		}

			LinearLayout tencentChild = initDialogLayout(context, TENCENT_BUTTON_ID,
					R.drawable.btn_qq_bg, R.string._text_qq,
					TENCENT_LAYOUT_ID, ls);
			container.addView(tencentChild);
		
		LinearLayout copyChild = initDialogLayout(context, COPY_BUTTON_ID,
				R.drawable.btn_copy_url_bg, R.string._share_copy_url,
				COPY_LAYOUT_ID, ls);
		container.addView(copyChild);
		
		
		alertDialog.setContentView(view);

		// Window attributes are changed after setContentView. The sheet sits at the bottom, spans
		// the full width, wraps its height, dims the activity behind it and animates with the
		// popup style.
		Window window = alertDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.windowAnimations = R.style.PopUpBottomAnimation;
		alertDialog.getWindow().setAttributes(lp);
		// Both the back key and a touch outside the sheet close it.
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		return alertDialog;
	}
	
	/**
	 * Shows a dialog whose background is the given drawable resource id, or returns null if
	 * inflation fails.
	 */
	public static Dialog showActDialog(Context context, int drwable) {
		final Dialog alertDialog = new Dialog(context, R.style.custom_dlg);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view;
		try {
			view = inflater.inflate(R.layout.alert_act, null); // 自定义视图
			View backView = view.findViewById(R.id.back);
			 // Only InflateException is caught, so an unknown drawable id throws
			 // Resources.NotFoundException out of this method.
			 Drawable actDrawable = context.getResources().getDrawable(drwable);
			 backView.setBackgroundDrawable(actDrawable);
			
			 View closeView = view.findViewById(R.id.iv_close);
			 closeView.setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					alertDialog.dismiss();
				}
			});
			
		} catch (InflateException e) {
			e.printStackTrace();
			return null;
		}
		alertDialog.setContentView(view);

		Window window = alertDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		
		alertDialog.getWindow().setAttributes(lp);
		// Not cancelable, so the back key does nothing and the close view is the only way out.
		alertDialog.setCancelable(false);
		alertDialog.show();
		return alertDialog;
	}
	

	private static LinearLayout initDialogLayout(Context context,
			int btnId, int background, int tvName, int layoutId,
			OnClickListener ls) {
		LinearLayout layout = new LinearLayout(context);
		// A zero width with weight 1 shares the container's width equally when it lays items out
		// horizontally. With all four items, each takes a quarter; without the group item, each
		// takes a third.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT,1.0f);
		linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
				AndroidUtils.dip2px(context, 52),AndroidUtils.dip2px(context, 52));
		btnLayoutParams.gravity = Gravity.CENTER;
		
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParams.topMargin = AndroidUtils.dip2px(context, 10);
		tvParams.gravity = Gravity.CENTER;

		Button btn = new Button(context);
		TextView textView = new TextView(context);
		// The button is not clickable, so a tap on the icon falls through to the enclosing
		// layout's listener.
		btn.setClickable(false);
		btn.setId(btnId);
		btn.setBackgroundResource(background);
		textView.setText(tvName);
		textView.setSingleLine();
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		int textColor = context.getResources().getColor(
				R.color.main_color_dark_level1);
		textView.setTextColor(textColor);
		TextPaint textPaint = textView.getPaint();
		textPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);

		// The top and bottom padding reuse the label's 10dp margin, already converted to pixels.
		layout.setPadding(0, tvParams.topMargin, 0, tvParams.topMargin);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(linearLayoutParams);
		layout.addView(btn, btnLayoutParams);
		layout.addView(textView, tvParams);
		layout.setOnClickListener(ls);
		// This id must match a ButtonListener branch, or taps on this item are ignored.
		layout.setId(layoutId);
		layout.setBackgroundResource(R.drawable.tran_click_bg_on_main_bg);
		return layout;
	}
}
