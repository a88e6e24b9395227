/*
 * Shows a web page in a BaseWebView built in code, taking the URL, the title and the title policy
 * from the launch intent. Before the first load it clears the WebView cookie store and writes ut
 * and device cookies for the entry-point host; a later LoginStateEvent repeats that and reloads
 * the page if the ut has changed. If a share URL extra is present, a share icon opens a
 * ShareDialog for it. The page pauses and resumes with the activity, and the EventBus registration
 * lasts from onCreate to onDestroy.
 */
package com.velnerix.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.vorbisdemo.R;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.manager.HttpManager;
import com.velnerix.share.UrlBean;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.util.DeviceId;
import com.velnerix.util.LogTools;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;
import com.velnerix.widget.dialog.ShareDialog;
import com.velnerix.widget.webview.BaseWebView;
import com.velnerix.widget.webview.DefaultWebChromeClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 通用的Web浏览界面
 */
@SuppressWarnings("unused")
public class WebBrowserAty extends BaseLoadingAty{

    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_URL = "url";
    public final static String EXTRA_USE_WEB_TITLE = "useWebTitle";
    public final static String EXTRA_SHARE_URL = "shareUrl";
    public final static String EXTRA_SHARE_TITLE = "shareTitle";
    public final static String EXTRA_SHARE_IMAGE = "shareImage";

    private static final String TAG = "WebBrowserAty";
    private BaseWebView mWebView;
    private String mUrl;
    private String mTitle;
    /**
     * When true, every title the page reports replaces the screen title. initData overwrites this
     * value from the intent, with true as the default.
     */
    private boolean mUseWebTitle = true;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        mWebView = new BaseWebView(that);
        return mWebView;
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

    /**
     * Sets only the title, the URL and the title policy; the share extras must be added to the
     * returned intent separately.
     */
    public static WXIntent getLaunchIntent(@Nullable String title, @NonNull String url, boolean useWebTitle) {
        WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), WebBrowserAty.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_USE_WEB_TITLE, useWebTitle);
        return intent;
    }

    @Override
    public void initView() {

        mWebView.setOnWebLoadingListener(new DefaultWebChromeClient.OnWebLoadingListener() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if(mUseWebTitle)
                    setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Pairs with setLoadingView() in loadUrl, so the loading view stays until the page
                // reports full progress.
                if(newProgress == 100){
                    hideLoadingView();
                }
            }
        });

    }

    @Override
    public void initData() {
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        // An empty URL closes the screen without setting cookies or a title.
        if(StringUtils.isEmpty(mUrl)){
            finish();
        }else {
            mTitle = getIntent().getStringExtra(EXTRA_TITLE);
            if(StringUtils.isEmpty(mTitle)){
                // This app_name comes from com.vorbisdemo.R, the R imported here.
                mTitle = getString(R.string.app_name);
            }
            setTitle(mTitle);
            mUseWebTitle = getIntent().getBooleanExtra(EXTRA_USE_WEB_TITLE,true);
            // Cookies go to the host of HttpManager.sEntryPoint, not the host of mUrl. They are
            // written before the load so the first request carries them.
            setCookies(this, HttpManager.sEntryPoint);
            loadUrl(mUrl);

            String shareUrl=getIntent().getStringExtra(EXTRA_SHARE_URL);


            if (!StringUtils.isEmpty(shareUrl)) {
                String shareTitle = getIntent().getStringExtra(EXTRA_SHARE_TITLE);
                String shareImage = getIntent().getStringExtra(EXTRA_SHARE_IMAGE);


                final UrlBean bean = new UrlBean();
                bean.url = shareUrl;
                bean.title = shareTitle;

                // An empty image extra leaves imageUrl unset.
                if(!StringUtils.isEmpty(shareImage)) {
                    bean.imageUrl = shareImage;

                }

                // The share icon comes from com.velnerix.huangfeng.R, not from the R imported in
                // this file.
                getNavigationBar().setRightIcon(com.velnerix.huangfeng.R.drawable.ic_share, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if(bean!=null){
                            // One dialog is created on the first click and reused on later clicks.
                            if (shareDialog==null){
                                shareDialog = new ShareDialog();
                            }
                            shareDialog.setShareObject(bean).show(that);
                        }

                    }

                });
            }

        }
    }

    private void loadUrl(String url){
        if(mWebView != null){
            setLoadingView();
            LogTools.e(TAG,"loadUrl -> " + url);
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView!=null){
                mWebView.onResume();
                // resumeTimers and pauseTimers act on the timers of every WebView in the process,
                // not just this one.
                mWebView.resumeTimers();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView!=null){
                mWebView.onPause();
                mWebView.pauseTimers();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription ends here, so onEventMainThread cannot run after the WebView below is
        // destroyed.
        EventBus.getDefault().unregister(this);
        if(mWebView != null){
            mWebView.destroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        if (event != null&&event instanceof LoginStateEvent) {
            String ut = Utility.getUt();
            // mUt holds the ut written by the last setCookies, so the cookies are reset and the
            // page reloaded only when the login token has actually changed.
            if(!ut.equals(mUt)){
                setCookies(that, HttpManager.sEntryPoint);
                if(mWebView != null){
                    mWebView.reload();
                }
            }
        }
    }

    private ShareDialog shareDialog;
    private String mUt;

    private void setCookies(Context context, String url) {
        String host = Utility.getHost(url);
        // createInstance must come before CookieSyncManager.getInstance(), which the sync() at the
        // end depends on.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The asynchronous API is used on Lollipop and later, and the older synchronous call
            // runs on every release. Either way, all cookies in the WebView store are cleared, not
            // only this host's.
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {

                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        }
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
        // Recorded before the cookies are written so that onEventMainThread can later tell whether
        // the token changed. An empty ut means no ut cookie is written, while the device cookie is
        // always set.
        mUt = Utility.getUt();
        if (!StringUtils.isEmpty(mUt)) {
            cookieManager.setCookie(host, "ut=" + mUt);
        }
        cookieManager.setCookie(host, "device=" + DeviceId.getDeviceID(context));
        // flush() saves the cookies on Lollipop and later, and the sync() below covers older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
        CookieSyncManager.getInstance().sync();
    }
}
