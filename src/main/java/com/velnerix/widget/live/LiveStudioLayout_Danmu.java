/*
 * Floating live-room panel added directly to the WindowManager. It shows a viewer count, a
 * portrait, and incoming danmu or gift notices, either as a single marquee line or as an expanded
 * list, and the arrow toggles between those two modes. Touches on the header go to a
 * ViewDragHelper whose global move callback shifts the window's x and y, clamped to the screen.
 * The window position is loaded from preferences when the params are first built in attachToWindow
 * and saved back when the view leaves the window, so the panel reopens where it was left.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.bean.WSNotification;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.widget.MarqueeTextView;
import com.velnerix.widget.support.widget.ViewDragHelper;

public class LiveStudioLayout_Danmu extends FrameLayout {


    private static final String TAG = "LiveStudioLayout_Danmu";
    /**
     * Preference keys that hold the window's last x and y in pixels.
     */
    private static final String KEY_DANMU_WINDOW_X = "danmu_window_x";
    private static final String KEY_DANMU_WINDOW_Y = "danmu_window_y";

    private RoundedImageView aiv_portrait;
    private View ll_menu;
    private ImageView iv_arrow;
    private TextView tv_count;
    private MarqueeTextView mtv_danmu;
    private TextView tv_traffic;
    private LiveStudioLayout_DanmuList lv_danmu;

    private View top_layout;

    private WindowManager wManager;
    private WindowManager.LayoutParams wmParams;

    private Context context;
    private DisplayMetrics dm;

    private boolean isExpand;
    private boolean isAttached;

    private boolean isNeedShowLast;

    private boolean mStopMarquee;

    private ViewDragHelper viewDragHelper;
    private View rl_danmu;

    /**
     * Drag bounds for window y and x. Each is computed on first use and cached, and -1 means not
     * yet computed.
     */
    private int mBottomR = -1;
    private int mRightR = -1;

    /**
     * Height kept free below the window's top edge when getBottomR caps y.
     */
    private int dip220 = 0;

    public LiveStudioLayout_Danmu(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_Danmu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_Danmu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_Danmu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        context = getContext();
        dip220 = AndroidUtils.dip2px(context,220);
        addView(View.inflate(context, R.layout.layout_livestudio_danmu, null));
        assignViews();
    }

    /**
     * Caches the display metrics of the context's resources on the first call.
     */
    private DisplayMetrics getDisplayMetrics() {
        if (dm == null) {
            dm = context.getResources().getDisplayMetrics();
        }
        return dm;
    }

    protected void assignViews() {

        top_layout = findViewById(R.id.top_layout);
        rl_danmu = findViewById(R.id.rl_danmu);

        ll_menu = findViewById(R.id.ll_menu);
        aiv_portrait = (RoundedImageView) findViewById(R.id.aiv_portrait);
        iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        tv_count = (TextView) findViewById(R.id.tv_count);
        mtv_danmu = (MarqueeTextView) findViewById(R.id.mtv_danmu);
        tv_traffic = (TextView) findViewById(R.id.tv_traffic);
        lv_danmu = (LiveStudioLayout_DanmuList) findViewById(R.id.lv_danmu);

        iv_arrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the mode first so that both the icon and expandDMView follow the new
                // state.
                isExpand = !isExpand;
                int resId = isExpand ? R.drawable.btn_arrow_up : R.drawable.btn_arrow_down;
                iv_arrow.setImageDrawable(getResources().getDrawable(resId));

                expandDMView();
            }
        });

        viewDragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {

            @Override
            public void onViewDragStateChanged(int state) {
                super.onViewDragStateChanged(state);
            }

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the header, menu and danmu area can start a drag; the list and other
                // children cannot.
                return child == rl_danmu || child == ll_menu || child == top_layout;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return 100;
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return 100;
            }

            @Override
            public boolean customViewMoveGlobal() {
                return true;
            }

            @Override
            public void onViewShouldDragToByGlobal(View changedView, int absoluteLeft, int absoluteTop, final int dx, final int dy) {
                // Moves the whole window by the drag delta instead of moving the child, then
                // clamps. For example, x of 470 plus a dx of 30, with a right bound of 480, is set
                // to 480.
                wmParams.x += dx;
                wmParams.y += dy;

                if (wmParams.x < 0) {
                    wmParams.x = 0;
                }

                if (wmParams.x > getRightR()) {
                    wmParams.x = getRightR();
                }

                if (wmParams.y < 0) {
                    wmParams.y = 0;
                }

                if (wmParams.y > getBottomR()) {
                    wmParams.y = getBottomR();
                }

                // Applies the new position. wmParams is set only by attachToWindow, so dragging
                // assumes the view was attached that way.
                wManager.updateViewLayout(LiveStudioLayout_Danmu.this, wmParams);
            }
        });
    }

    /**
     * Cached the first time the result is zero or more, using the view's width at that moment.
     * With a 1080 px screen and a 600 px wide view the bound is 480, and a later change in width
     * does not update it.
     */
    private int getRightR() {
        if (mRightR < 0) {
            mRightR = getDisplayMetrics().widthPixels - getWidth();
        }
        return mRightR;
    }

    /**
     * Caps y at the screen height minus dip220. With a 1920 px screen and a dip220 of 660, the top
     * edge can go down to 1260.
     */
    private int getBottomR() {
        if (mBottomR < 0) {
            mBottomR = getDisplayMetrics().heightPixels - dip220;
        }
        return mBottomR;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret;
        // Only touches that land on the menu or the arrow let the drag helper take the gesture
        // from the children; everywhere else normal dispatch applies.
        if (shouldInterceptTouchEvent(ev)) {
            ret = viewDragHelper.shouldInterceptTouchEvent(ev);
        } else {
            ret = super.onInterceptTouchEvent(ev);
        }
        return ret;
    }

    private boolean shouldInterceptTouchEvent(final MotionEvent ev) {
        return viewDragHelper.isViewUnder(ll_menu, (int) ev.getX(), (int) ev.getY()) || viewDragHelper.isViewUnder(iv_arrow, (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the helper, so a drag it has captured keeps receiving moves.
        viewDragHelper.processTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Expanding hides the marquee and refreshes the list. Collapsing blanks the marquee until the
     * next notice arrives.
     */
    private void expandDMView() {
        if (isExpand) {
            lv_danmu.setVisibility(View.VISIBLE);
            mtv_danmu.setVisibility(View.GONE);
            isNeedShowLast = true;
            updateDMListView();
        } else {
            lv_danmu.setVisibility(View.GONE);
            mtv_danmu.setVisibility(View.VISIBLE);
            updateDMTextView(null);
        }
    }

    private void updateDMListView() {
        if (lv_danmu != null) {
            lv_danmu.refresh();
        }
    }

    public LiveStudioLayout_DanmuList getDanmuList() {
        return lv_danmu;
    }

    /**
     * Each notice goes to the list and also replaces the marquee text, whichever mode is showing.
     */
    public void addDanmu(WSNotification wsn) {
        if (lv_danmu != null) {
            lv_danmu.addDanmu(wsn);
        }
        updateDMTextView(wsn);
    }

    public void clearDanmuList() {
        if (lv_danmu != null) {
            lv_danmu.clear();
        }
    }

    private void updateDMTextView(WSNotification wsn) {
        // A null notice only blanks the marquee and leaves tv_traffic untouched.
        if (wsn == null) {
            mtv_danmu.setMarqueeText("");
        } else {
            tv_traffic.setText("");
            // Gift notices are matched by type, ignoring case. Any other type is shown as plain
            // danmu text from data.danmu.data.
            if ("gift".equalsIgnoreCase(wsn.type)) {
                mtv_danmu.setType(MarqueeTextView.GIFT);
                // An empty or null sender name is replaced inside the notice object itself,
                // setting both username and nickname to the visitor label.
                if (TextUtils.isEmpty(wsn.data.gift.author.nickname)) {
                    wsn.data.gift.username = getContext().getString(R.string._text_visitor);
                    wsn.data.gift.author.nickname = wsn.data.gift.username;
                }
                mtv_danmu.setMarqueeText(wsn.data.gift.author.nickname + context.getString(R.string._comment_gift_sent, wsn.data.gift.gift_num, wsn.data.gift.gift_name));
            } else {
                mtv_danmu.setType(MarqueeTextView.TOAST);
                mtv_danmu.setMarqueeText(wsn.data.danmu.data);
            }
        }
    }

    public void updateCount(String count) {
        if (tv_count != null) {
            tv_count.setText(getContext().getResources().getString(R.string._liveview_current, count));
        }
    }

    public void updatePortrait(String portraitsUrl) {
        if (aiv_portrait != null) {
            ImageLoader.getInstance().displayImage(portraitsUrl, aiv_portrait);
        }
    }

    public void detachFromWindow(){
        // Removes the window only when this instance added it. The flag is cleared either way, so
        // attachToWindow can add the view again.
        if (wManager != null && isAttached){
            wManager.removeView(this);
        }
        isAttached = false;
    }

    /**
     * Adds the view as its own window once, and a second call while attached does nothing. Returns
     * this so calls can be chained.
     */
    public LiveStudioLayout_Danmu attachToWindow() {
        if (!isAttached) {
            if (wManager == null) {
                if (context instanceof Activity) {
                    wManager = ((Activity) context).getWindowManager();
                } else {
                    wManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                }
            }

            if (wmParams == null) {
                wmParams = new WindowManager.LayoutParams();

                // An Activity context gets a window attached to that activity. Otherwise a
                // system-level type is picked by API level, because API 26 and later require
                // TYPE_APPLICATION_OVERLAY for overlays.
                if (context instanceof Activity) {
                    wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                    } else {
                        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                }

                // NOT_FOCUSABLE and NOT_TOUCH_MODAL let key events, and touches outside the panel,
                // reach the windows behind it.
                wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                wmParams.format = PixelFormat.TRANSPARENT;
                int offsetX = AndroidUtils.dip2px(context, 10);
                int offsetY = AndroidUtils.dip2px(context, 35);

                // Stored coordinates take precedence; on first use the defaults come from dip2px
                // of 10 and 35.
                wmParams.x = PrefrenceUtil.getSettingInt(getContext(), KEY_DANMU_WINDOW_X, offsetX);
                wmParams.y = PrefrenceUtil.getSettingInt(getContext(), KEY_DANMU_WINDOW_Y, offsetY);

                // TOP|LEFT gravity makes x and y offsets from the screen's top-left corner, which
                // matches the clamping in the drag callback.
                wmParams.gravity = Gravity.TOP | Gravity.LEFT;

                wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

                wmParams.verticalWeight = getDisplayMetrics().heightPixels;
                wmParams.horizontalWeight = getDisplayMetrics().widthPixels;
            }
            wManager.addView(this, wmParams);
            isAttached = true;
        }

        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saves the window position so that the next instance's attachToWindow restores it.
        mStopMarquee = true;
        PrefrenceUtil.putSettingInt(getContext(), KEY_DANMU_WINDOW_X, wmParams.x);
        PrefrenceUtil.putSettingInt(getContext(), KEY_DANMU_WINDOW_Y, wmParams.y);
        super.onDetachedFromWindow();
    }

}
