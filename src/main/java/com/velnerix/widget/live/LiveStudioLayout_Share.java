/*
 * Builds a share panel of six targets in two rows of three and shares the current MediaBean
 * through the chosen one. getShareView inflates the layout, wires its MonitorSizeLayout to the
 * inherited prepare, and fills dialogContainer with tiles whose view ids are ButtonType constants.
 * A single listener serves every tile: it switches on the tapped tile's id to either open
 * CommonShareAty with a channel name and the user's ut value, or copy the link and show a toast.
 * It then reports OnClick_OutSide to the callback, the same code a tap on this root view sends.
 * setmShareObject should be called before a tile is tapped, since the listener passes mShareObject
 * as it stands.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.MediaBean;
import com.velnerix.huangfeng.R;
import com.velnerix.share.ShareUtils;
import com.velnerix.ui.CommonShareAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.widget.MonitorSizeLayout;
import com.velnerix.widget.util.ButtonType;

public class LiveStudioLayout_Share extends LiveStudioLayout_AnimatorFrameLayout {
    private static final String TAG = "LiveStudioLayout_Share";
    public static final int OnClick_OutSide = 0;
    private MonitorSizeLayout msl_container;
    private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;
    private MediaBean mShareObject;
    public LiveStudioLayout_Share(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_Share(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_Share(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public LiveStudioLayout_Share(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected View getContainer() {
        return msl_container;
    }

    private void init() {
        addView(getShareView());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
                }
            }
        });
    }

    /**
     * Returns null when there is no context or when inflation throws; otherwise it returns the
     * inflated layout with both rows added.
     */
    private View getShareView() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        View layout = null;
        try {
            layout = View.inflate(context, R.layout.layout_livestudio_share, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (layout == null) {
            return null;
        }
        msl_container = (MonitorSizeLayout) layout.findViewById(R.id.msl_container);
        // Hidden until measured; every size change passes the new height to prepare.
        msl_container.setVisibility(View.INVISIBLE);
        msl_container.setSizeChangeListener(new MonitorSizeLayout.SizeChangeListener() {
            @Override
            public void sizeChanged(int w, int h, int oldw, int oldh) {
                prepare(h);
            }
        });
        LinearLayout container = (LinearLayout) layout.findViewById(R.id.dialogContainer);
        // Rows stack vertically, and each row lays its three tiles out horizontally.
        container.setOrientation(LinearLayout.VERTICAL);
        OnClickListener listener = getShareClickListener();
        LinearLayout containerGroup1 = new LinearLayout(getContext());
        containerGroup1.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(containerGroup1);
        // The ButtonType id passed here becomes the tile's view id, which is what the click
        // listener switches on.
        LinearLayout weiboChild = initDialogLayout(context, ButtonType.SINA_WEIBO_POSITION, R.drawable.btn_weibo_bg, R.string._text_sinaweibo,
                listener);
        containerGroup1.addView(weiboChild);
        LinearLayout weixinChild = initDialogLayout(context, ButtonType.WEIXIN_FRIEND_POSITION, R.drawable.btn_wxfriend_bg, R.string._text_wxfriend,
                listener);
        containerGroup1.addView(weixinChild);
        LinearLayout groupChild = initDialogLayout(context, ButtonType.WEIXIN_GROUP_POSITION, R.drawable.btn_wxgroup_bg, R.string._text_wxgroup,
                listener);
        containerGroup1.addView(groupChild);
        LinearLayout containerGroup2 = new LinearLayout(getContext());
        containerGroup2.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(containerGroup2);
        LinearLayout tencentChild = initDialogLayout(context, ButtonType.TENCENT_POSITION, R.drawable.btn_qq_bg, R.string._text_qq, listener);
        containerGroup2.addView(tencentChild);
        LinearLayout qzoneChild = initDialogLayout(context, ButtonType.QZONE_POSITION, R.drawable.btn_qzone_bg, R.string._text_qzone, listener);
        containerGroup2.addView(qzoneChild);
        LinearLayout copyChild = initDialogLayout(context, ButtonType.COPY_URL_POSITION, R.drawable.btn_copy_url_bg, R.string._share_copy_url,
                listener);
        containerGroup2.addView(copyChild);
        return layout;
    }

    private OnClickListener getShareClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context act = getContext();
                if (act == null) {
                    return;
                }
                // The tile's id, set in initDialogLayout to a ButtonType constant, selects the
                // target.
                int position = v.getId();
                // Only COPY_URL_POSITION (copy link) works offline. Every other target needs a
                // network connection.
                if (!AndroidUtils.isNetworkAvailable(act) && position != ButtonType.COPY_URL_POSITION) {
                    // Offline taps on other targets stop here with a toast and send no callback.
                    showToast(R.string._network_no_net);
                    return;
                }
                ShareUtils.getTypid(mShareObject);
                switch (position) {
                case ButtonType.SINA_WEIBO_POSITION:// 微博
                    // Each network target opens CommonShareAty with the object, a channel name
                    // string and the current user's ut value.
                    CommonShareAty.toCommonShareeAty(act, mShareObject, "weibo",
                            UserCenter.user().ut);
                    break;
                case ButtonType.WEIXIN_FRIEND_POSITION:

                    CommonShareAty.toCommonShareeAty(act, mShareObject, "weixin",
                            UserCenter.user().ut);
                    break;
                case ButtonType.WEIXIN_GROUP_POSITION:

                    CommonShareAty.toCommonShareeAty(act, mShareObject, "weixin_py",
                            UserCenter.user().ut);
                    break;
                case ButtonType.QZONE_POSITION:// qzone
                    CommonShareAty.toCommonShareeAty(act, mShareObject, "qzone", UserCenter.user().ut);
                    break;
                case ButtonType.TENCENT_POSITION:// qq
                    CommonShareAty.toCommonShareeAty(act, mShareObject, "qq", UserCenter.user().ut);
                    break;

                case ButtonType.COPY_URL_POSITION:
                    // Copying works without a network and is confirmed with a toast.
                    ShareUtils.shareToCopy(act, mShareObject);
                    showToast(R.string._share_copy_success);
                    break;
                default:
                    break;
                }
                // Reached after every target, including unknown ids, so the callback hears
                // OnClick_OutSide after each handled tap; only the offline return skips it.
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
                }
            }
        };
    }

    /**创建单个分享项（图标按钮加文字）的布局*/
    private LinearLayout initDialogLayout(Context context, int btnId, int background, int tvName, OnClickListener ls) {

        LinearLayout layout = new LinearLayout(context);
        // Zero width with weight 1 gives each tile an equal share of its row, which is a third
        // with three tiles.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // A 52dp square icon, converted to pixels for this device.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(AndroidUtils.dip2px(getContext(), 52),
                AndroidUtils.dip2px(getContext(), 52));
        buttonParams.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = AndroidUtils.dip2px(getContext(), 6);
        textParams.gravity = Gravity.CENTER;
        Button btn = new Button(context);
        // Not clickable, so the button stays out of the tap and the enclosing tile's listener
        // handles it.
        btn.setClickable(false);
        btn.setId(btnId);
        btn.setBackgroundResource(background);
        TextView textView = new TextView(context);
        textView.setText(tvName);
        textView.setSingleLine();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(context.getResources().getColor(R.color.main_color_dark_level3));
        TextPaint paint = textView.getPaint();
        // setFlags replaces all flags with fake bold, so dither and anti-alias are set after it;
        // otherwise they would be cleared.
        paint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        paint.setDither(true); // 获取跟清晰的图像采样
        paint.setAntiAlias(true);// 去除锯齿
        layout.setPadding(0, AndroidUtils.dip2px(getContext(), 10), 0, AndroidUtils.dip2px(getContext(), 10));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);
        layout.addView(btn, buttonParams);
        layout.addView(textView, textParams);
        layout.setOnClickListener(ls);
        // The listener receives the tile, not the inner button, so the tile carries the same
        // ButtonType id.
        layout.setId(btnId);
        layout.setBackgroundResource(R.drawable.tran_click_bg_on_main_bg);
        return layout;
    }

    public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback ls) {
        mLiveViewManagerCallback = ls;
    }

    /**
     * Does nothing when there is no context.
     */
    protected void showToast(int strId) {
        if (getContext() != null)
            CommonUnity.showToast(getContext(), getContext().getString(strId));
    }

    protected void showToast(String str) {
        if (getContext() != null)
            CommonUnity.showToast(getContext(), str);
    }

    /**
     * The object shared by every tile; it is stored as given, null included.
     */
    public void setmShareObject(MediaBean vb) {
        this.mShareObject = vb;
    }
}
