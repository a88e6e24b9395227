/*
 * Base activity that builds a titled screen from a fixed layout, tints the system bars, and gives
 * subclasses hooks to fill the screen and to load data over HTTP. onCreate works in a fixed order:
 * it sets the content view, then finds the empty-state views and the required navigation bar, and
 * inserts any view returned by onCreateView into fragment_content. It then records the screen
 * size, calls initView, hides the empty view and calls initData. loadData builds its request from
 * the overridable getMethod, getUrl, getParams_2 and getClazz, passes this activity as the
 * listener, and both callbacks hide the loading view.
 */
package com.velnerix.ui.base;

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

import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.NavigationBar;
import com.velnerix.widget.SystemBarTintManager;

public class BaseLoadingAty extends BaseAty implements View.OnClickListener, OnRequestListener {

    private static final String TAG = "BaseLoadingActivity";

    private NavigationBar mNavigationBar;

    private SystemBarTintManager mTintManager;

    private View empty;
    private TextView tv_empty;

    /**
     * Sets or clears only the translucent-status bit in the window flags, leaving every other flag
     * as it was, then applies the changed attributes.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The layout must be set before any findViewById below, or those lookups find nothing.
        setContentView(getContentViewResId());
        // Initialize the SystemBarTint
        mTintManager = new SystemBarTintManager(that);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setNavigationBarTintEnabled(true);
        mTintManager.setTintColor(getResources().getColor(R.color.main_color_tint));
        // rl_empty must exist in the layout, because hideEmptyView, called at the end of onCreate,
        // uses it without a null check.
        empty = findViewById(R.id.rl_empty);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        // Throws if the layout has no navigation_bar, so a subclass overriding getContentViewResId
        // must keep that id.
        setupNavigationBar();
        // A non-null view from the onCreateView hook fills fragment_content, which must then exist
        // in the layout.
        View contentView = onCreateView(savedInstanceState);
        if (contentView != null) {
            ViewGroup contentLayout = (ViewGroup) findViewById(R.id.fragment_content);
            contentLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Full display size in pixels, kept for getScreenWidth and getScreenHeight.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // initView runs before initData, and the empty view is hidden between them so initData
        // starts with it gone.
        initView();
        hideEmptyView();
        initData();
    }

    @SuppressWarnings("Depecation")
    protected int getContentViewResId() {
        return R.layout.base_fragment_title_layout;
    }

    /**
     * Toggles the status bar on KitKat and above. The decor view counts as fullscreen only when
     * its visibility flags equal SYSTEM_UI_FLAG_FULLSCREEN exactly. In that case the bars are
     * shown and tinted main_color; otherwise they are hidden and the tint is set transparent.
     * FULLSCREEN combined with any other flag takes the hide branch.
     */
    public void initSystemBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Created here when onCreate has not yet set the tint manager.
            if (mTintManager == null)
                mTintManager = new SystemBarTintManager(that);
            View mContentView = getWindow().getDecorView();
            boolean isFullscreen = false;
            if (mContentView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_FULLSCREEN) {
                isFullscreen = true;
            }
            if (isFullscreen) {
                showSystemUI(mContentView);
                mTintManager.setStatusBarTintColor(getResources().getColor(R.color.main_color));
            } else {
                hideSystemUI(mContentView);
                mTintManager.setStatusBarTintColor(getResources().getColor(R.color.transparent));
            }
        }
    }

    /**
     * Replaces all system UI visibility flags with FULLSCREEN alone, which is the exact value
     * initSystemBar checks for.
     */
    public void hideSystemUI(View mContentView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // hide status bar
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    // Shows the system bars by replacing the fullscreen flag with the stable layout flag.
    public void showSystemUI(View mContentView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    protected void hideEmptyView() {
        empty.setVisibility(View.GONE);
    }

    protected void showEmptyView() {
        empty.setVisibility(View.VISIBLE);
    }

    /**
     * Both setEmptyText overloads do nothing when the layout has no tv_empty.
     */
    protected void setEmptyText(int resid) {
        if (tv_empty != null) {
            tv_empty.setText(resid);
        }
    }

    protected void setEmptyText(CharSequence text) {
        if (tv_empty != null) {
            tv_empty.setText(text);
        }
    }

    /**
     * Looks up and stores the bar; getNavigationBar and the title and side-view setters all read
     * this field.
     */
    protected void setupNavigationBar() {
        mNavigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        if (mNavigationBar == null) {
            throw new RuntimeException("R.id.navigation_bar_ex resouce not found!!");
        }
    }

    /**
     * The setters skip silently when the bar is missing, but this getter throws instead.
     */
    protected NavigationBar getNavigationBar() {
        if (mNavigationBar == null) {
            throw new RuntimeException("you may have forgotten to call setupNavigationBar!!");
        } else {
            return mNavigationBar;
        }
    }

    @Override
    public void setTitle(int resid) {
        if (mNavigationBar != null) {
            mNavigationBar.setTitle(resid);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mNavigationBar != null) {
            mNavigationBar.setTitle(title);
        }
    }

    protected void setRightTitle(int titleId, View.OnClickListener onClickListener) {
        setRightTitle(getText(titleId), onClickListener);
    }

    protected void setRightTitle(CharSequence text, View.OnClickListener onClickListener) {
        if (mNavigationBar != null) {
            mNavigationBar.setRightTitle(text, onClickListener);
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
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onClick(View v) {
    }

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

    private int screenWidth;
    private int screenHeight;

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Sends the request described by the four overridable getters below, with this activity as
     * OnRequestListener. URL, params and response class stay null until a subclass overrides them.
     */
    public void loadData() {
        HttpManager.loadData(getMethod(), getUrl(), getParams_2(), this, getClazz());
    }

    public
    @HttpManager.HttpMethod
    String getMethod() {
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
     * Success only hides the loading view; subclasses override this to use the response.
     */
    @Override
    public void loadDataSuccess(Object response) {
        hideLoadingView();
    }

    @Override
    public void loadDataError(Throwable t) {
        hideLoadingView();
    }

    /**
     * Returns network availability as reported by AndroidUtils; the code here shows no toast.
     */
    public boolean checkNetWorkStatusAndShowToast() {
        return AndroidUtils.isNetworkAvailable(that);
    }

}
