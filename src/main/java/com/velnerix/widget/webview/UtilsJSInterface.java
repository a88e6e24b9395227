/*
 * Gives page JavaScript, under the name in INTERFACE_NAME, ways to show toasts, run app commands
 * and open the share dialog. JavascriptInterface methods run on a WebView background thread, so
 * every UI action is posted to the WebView. The WebView is held weakly; once it has been
 * collected, each method quietly does nothing.
 */
package com.velnerix.widget.webview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.velnerix.bean.MediaBean;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.share.UrlBean;
import com.velnerix.util.CommandUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.widget.dialog.ShareDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 功能描述：处理通用的js交互 <br>
 * 
 */
public class UtilsJSInterface {

    private static final String TAG = "UtilsJSInterface";

    public static final String INTERFACE_NAME = "utils";

    /**
     * A weak reference, so registering this bridge does not keep the WebView and its Activity
     * alive.
     */
    private WeakReference<WebView> mWebView;

    public UtilsJSInterface(WebView webView) {
        mWebView = new WeakReference<WebView>(webView);
    }

    @JavascriptInterface
    public void showToast(String options) {

        try {
            // The options must be JSON with a "msg" field; a missing field throws JSONException,
            // which is logged and shows nothing.
            JSONObject params = JSHelper.parseParam(options);
            if (params != null) {
                final String text = params.getString("msg");
                final WebView webView = mWebView.get();
                if (webView != null) {
                    // Posting moves the toast onto the UI thread, because this method runs on a
                    // background thread.
                    webView.post(new Runnable() {

                        @Override
                        public void run() {
                            if (webView != null) {
                                CommonUnity.showToast(webView.getContext(), text);
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "showToast: failed to parse options", e);
        }
    }

    @JavascriptInterface 
    public boolean command(String command) {
        // Returns true only after startPluginActivity succeeds. A command that cannot be parsed,
        // or any Throwable from the launch, shows an "activity not found" toast and returns false.
        // A collected WebView or a non-Activity context returns false with no toast.
        final WebView webView = mWebView.get();
        if (webView != null) {
            Context context = webView.getContext();
            if (context instanceof Activity) {
                WXIntent intent = CommandUtils.parseCommand(command);
                if (intent != null) {
                    try {
                        ((BasePluginFragmentActivity)context).startPluginActivity(intent);
                        return true;
                    } catch (Throwable e) {
                    }
                }
                webView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (webView != null) {
                            CommonUnity.showToast(webView.getContext(), R.string._activity_not_found);
                        }
                    }
                });
            }
        }
        return false;
    }
    
    /**
     * 分享
     * @param type 1 视频 
     *          3 网址
     *          4 直播间  
     */
    @JavascriptInterface
    public void share(String share, int type) {

        // Types 1 and 4 are both parsed as MediaBean and type 3 as UrlBean, and any other type is
        // ignored. Gson parse errors are logged and no dialog opens.
        try {
            Gson gson = new Gson();
            switch (type) {
                case 1:
                    MediaBean videoBean = gson.fromJson(share, MediaBean.class);
                    share(videoBean);
                    break;
                case 3:
                    UrlBean urlBean = gson.fromJson(share, UrlBean.class);
                    share(urlBean);
                    break;
                case 4:
                    MediaBean liveEvent = gson.fromJson(share, MediaBean.class);
                    share(liveEvent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "share: failed to parse share data", e);
        }
    }
    
    /**
     * Receives the parsed bean and opens ShareDialog on the UI thread with it; nothing happens if
     * the WebView is already gone.
     */
    private void share(final Object obj){
        final WebView webView = mWebView.get();
        if (webView != null) {
            webView.post(new Runnable() {

                @Override
                public void run() {
                    if (webView != null) {
                        new ShareDialog().setShareObject(obj).show(webView.getContext());
                    }
                }
            });
        }
    }
}
