/*
 * Base fragment that wraps subclass content in the shared title layout and drives setup once the
 * host activity is created. onActivityCreated records the screen size, looks up the navigation bar
 * in the fragment's own view, then calls initView and initData. A missing navigation bar is
 * tolerated, so each bar helper does nothing while it is null, and getNavigationBar may return
 * null. Loading-view calls go to the host only when it is a BaseAty, and loadData issues a request
 * typed by T whose callbacks are empty for subclasses to fill.
 */
package com.velnerix.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.base.R;
import com.velnerix.base.ui.base.BaseAty;
import com.velnerix.base.ui.base.BaseFragment;
import com.velnerix.bean.BaseResponse;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.widget.NavigationBar;

/**
 * Fragment的基类
 * 带有头的类
 * 增加了自定义的NavigationBar的设置
 */
public class BaseTitleFragment<T extends BaseResponse> extends BaseFragment implements View.OnClickListener, OnRequestListener<T> {
    public static final String TAG = "BaseTitleFragment";
    /**
     * Host passed to onAttach, which runs before the view callbacks.
     */
    public Activity activity;
    private NavigationBar mNavigationBar;
    private int screenWidth;
    private int screenHeight;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public NavigationBar getNavigationBar() {
        return mNavigationBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wx_base_fragment_title_layout, container, false);
        // The subclass view is added with the container's default layout params; null leaves the
        // content area empty.
        View contentView = onCreateFragmentView(inflater, container, savedInstanceState);
        if (contentView != null) {
            ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.fragment_content);
            vg.addView(contentView);
        }
        return rootView;
    }

    protected View onCreateFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Runs after onCreateView, so getView is available for the navigation bar lookup; the screen
     * size reads as 0 until this callback has run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        setupNavigationBar();
        initView();
        initData();
    }

    public void initData() {

    }

    public void initView() {
    }


    /**
     * Leaves the bar null when the fragment has no view, which turns the title, icon and
     * visibility helpers into silent no-ops.
     */
    protected void setupNavigationBar() {
        if (getView() != null) {
            mNavigationBar = (NavigationBar) getView().findViewById(R.id.wx_base_navigation_bar);
        }
    }

    protected void setTitle(int titleId) {
        if (mNavigationBar != null) {
            mNavigationBar.setTitle(titleId);
        }
    }

    protected void setTitle(CharSequence title) {
        if (mNavigationBar != null) {
            mNavigationBar.setTitle(title);
        }
    }


    protected void setLeftDrawable(int resid, View.OnClickListener listener) {
        if (mNavigationBar != null) {
            mNavigationBar.setLeftIcon(resid, listener);
        }
    }

    protected void setRightDrawable(int resid, View.OnClickListener listener) {
        if (mNavigationBar != null) {
            mNavigationBar.setRightIcon(resid, listener);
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

    /**
     * With the null check and instanceof, a detached fragment or a host of another type does
     * nothing.
     */
    public void hideLoadingView() {
        if (getActivity() != null && getActivity() instanceof BaseAty) {
            ((BaseAty)getActivity()).hideLoadingView();
            return;
        }
    }

    public void setLoadingView() {
        // instanceof is false for a null activity, so nothing happens while the fragment is
        // detached.
        if (getActivity() instanceof BaseAty) {
            ((BaseAty)getActivity()).setLoadingView();
        }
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
    @Override
    public void onClick(View v) {

    }

    /**
     * Passes this fragment as the typed listener; by default it issues a get with a null url,
     * params and class.
     */
    public void loadData() {
        HttpManager.loadData(getMethod(), getUrl(), getParams(), this, getClazz());
    }

    /**
     * Empty by default, and neither callback hides the loading view, so a subclass that showed it
     * must call hideLoadingView itself.
     */
    @Override
    public void loadDataSuccess(T t) {

    }

    @Override
    public void loadDataError(Throwable t) {

    }

    @HttpManager.HttpMethod
    public String getMethod() {
        return "get";
    }

    public Class getClazz() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public OkParams getParams() {
        return null;
    }

}
