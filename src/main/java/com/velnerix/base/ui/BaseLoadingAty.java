/*
 * Base activity that builds each screen from a shared title layout. onCreate installs that layout,
 * tints the system bars, binds the navigation bar and empty-state views, and inserts the subclass
 * view from onCreateView into the content container. It then records the screen size and runs the
 * initView and initData hooks in that order. Title, right-button and visibility helpers forward to
 * the navigation bar once it is bound. loadData sends one request through HttpManager, built from
 * the overridable getMethod, getUrl, getParams_2 and getClazz, with this activity as the listener;
 * both its success and error callbacks hide the loading view.
 */
package com.velnerix.base.ui;

import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnerix.base.R;
import com.velnerix.base.ui.base.BaseAty;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.AndroidUtils;
import com.velnerix.weiget.NavigationBar;
import com.velnerix.widget.SystemBarTintManager;

public class BaseLoadingAty extends BaseAty implements View.OnClickListener, OnRequestListener {
    private static final String TAG = "BaseLoadingActivity";

    /**
     * Pixel size of the default display, captured once in onCreate; both read as 0 before that.
     */
    private int screenWidth;
    private int screenHeight;
    private SystemBarTintManager mTintManager;
    private NavigationBar mNavigationBar;

    /**
     * Sets or clears only the translucent-status bit and leaves the other window flags as they
     * were; the attributes must be written back with setAttributes for the window to apply the
     * change.
     */
    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private View empty;
    private TextView tv_empty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.wx_base_fragment_title_layout);

        mTintManager = new SystemBarTintManager(that);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setNavigationBarTintEnabled(true);
        mTintManager.setTintColor(this.getResources().getColor(R.color.wx_base_main_color_tint));
        // The layout must contain the empty-state container, because hideEmptyView and
        // showEmptyView use it without a null check; the text view is null-checked in
        // setEmptyText.
        empty = findViewById(R.id.wx_base_rl_empty);
        tv_empty = (TextView) findViewById(R.id.wx_base_tv_empty);
        // Throws if the layout lacks the navigation bar, so the title helpers see a bound bar from
        // this point on.
        setupNavigationBar();

        // Subclass content is added at full width and height; returning null leaves the container
        // empty.
        View contentView = onCreateView(savedInstanceState);
        if (contentView != null) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.fragment_content);
            vg.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        // initView runs before hideEmptyView, so the empty view starts hidden even if initView
        // showed it; initData runs last, after views are bound and the screen is measured.
        initView();
        hideEmptyView();
        initData();
    }

    /**
     * On API 19 and above, toggles between two system-bar states. When the decor view's visibility
     * equals exactly SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, it switches to the stable layout with the
     * main tint colour; otherwise it switches to the full-screen layout with a transparent tint.
     * Because the test is an equality check, full-screen combined with any other flag counts as
     * not full.
     */
    public void initSystemBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            // Creates the tint manager if onCreate has not yet assigned it.
            if (mTintManager == null) {
                mTintManager = new SystemBarTintManager(that);
            }
            View decorView = getWindow().getDecorView();
            final boolean isFull = decorView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // content appears full-screen
            if (isFull) {
                showSystemUI(decorView);
                mTintManager.setStatusBarTintColor(getResources().getColor(R.color.wx_base_main_color));
            } else {
                hideSystemUI(decorView);
                mTintManager.setStatusBarTintColor(getResources().getColor(R.color.wx_base_transparent));
            }
        }
    }

    /**
     * Replaces the whole visibility value rather than adding one flag, which is what lets
     * initSystemBar's equality test recognise this state.
     */
    public void hideSystemUI(View v) {
        if (Build.VERSION.SDK_INT >= 11) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public void showSystemUI(View v) {
        if (Build.VERSION.SDK_INT >= 11) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    protected void hideEmptyView() {
        empty.setVisibility(View.GONE);
    }

    protected void showEmptyView() {
        empty.setVisibility(View.VISIBLE);
    }

    protected void setEmptyText(int resId) {
        if (null != tv_empty) {
            tv_empty.setText(resId);
        }
    }

    protected void setEmptyText(CharSequence emptyText) {
        if (null != tv_empty) {
            tv_empty.setText(emptyText);
        }
    }

    protected void setupNavigationBar() {
        mNavigationBar = (NavigationBar) findViewById(R.id.wx_base_navigation_bar);
        if (mNavigationBar == null) {
            throw new RuntimeException("R.id.navigation_bar_ex resouce not found!!");
        }
    }

    protected NavigationBar getNavigationBar() {
        if (mNavigationBar == null) {
            throw new RuntimeException("you may have forgotten to call setupNavigationBar!!");
        }
        return mNavigationBar;
    }

    /**
     * Does not call super, so only the navigation bar title changes; before setupNavigationBar has
     * run, the call does nothing.
     */
    @Override
    public void setTitle(int titleId) {
        if (mNavigationBar != null) {
            mNavigationBar.setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mNavigationBar != null) {
            mNavigationBar.setTitle(title);
        }
    }

    protected void setRightTitle(int resid, View.OnClickListener listener) {
        setRightTitle(getText(resid), listener);
    }

    protected void setRightTitle(CharSequence title, View.OnClickListener listener) {
        if (mNavigationBar != null) {
            mNavigationBar.setRightTitle(title, listener);
        }
    }

    public void initData() {
    }

    public void initView() {
    }

    protected View onCreateView(Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Passing true sets the left item to GONE, so it also gives up its space in the bar's layout;
     * false makes it visible again.
     */
    protected void hideLeftView(boolean ishide) {
        if (mNavigationBar != null) {
            if (ishide) {
                mNavigationBar.setLeftVisibility(View.GONE);
            } else {
                mNavigationBar.setLeftVisibility(View.VISIBLE);
            }
        }
    }

    protected void hideRightView(boolean ishide) {
        if (mNavigationBar != null) {
            if (ishide) {
                mNavigationBar.setRightVisibility(View.GONE);
            } else {
                mNavigationBar.setRightVisibility(View.VISIBLE);
            }
        }
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * By default this sends a post with a null url, params and response class; subclasses override
     * those four getters to define the request.
     */
    public void loadData() {
        HttpManager.loadData(getMethod(), getUrl(), getParams_2(), this, getClazz());
    }

    @HttpManager.HttpMethod
    public String getMethod() {
        return "post";
    }

    public Class getClazz() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public OkParams getParams_2() {
        return null;
    }

    /**
     * Both outcomes hide the loading view; subclasses that override these callbacks should call
     * super to keep that behaviour.
     */
    @Override
    public void loadDataSuccess(Object t) {
        hideLoadingView();
    }

    @Override
    public void loadDataError(Throwable t) {
        hideLoadingView();
    }

    /**
     * Returns whether AndroidUtils reports a network connection for this activity.
     */
    public boolean checkNetWorkStatusAndShowToast() {
        if (!AndroidUtils.isNetworkAvailable(that)) {
            return false;
        }
        return true;
    }
}
