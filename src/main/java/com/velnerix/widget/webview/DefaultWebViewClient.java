/*
 * Logs URL loads, page finishes and load errors, and hands each URL to
 * UriUtils.handleSpecialScheme before the WebView loads it. When that helper cannot start an
 * activity, the user sees a toast instead of the page trying to load the URL.
 */
package com.velnerix.widget.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnerix.huangfeng.R;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;
import com.velnerix.util.UriUtils;

public class DefaultWebViewClient extends WebViewClient {

    private static final String TAG = "WebView";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogTools.e(TAG, "shouldOverrideUrlLoading,url->"+url);
        // Both a handled scheme and a failed activity launch return true, which stops the WebView
        // from loading the URL. All other URLs fall back to the default decision.
        try {
            if(UriUtils.handleSpecialScheme(view.getContext(), url)){
                return true;
            }
        } catch (UriUtils.ActivityNotStartedException e) {
            CommonUnity.showToast(view.getContext(), R.string._activity_not_found);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogTools.e(TAG, "onPageFinished,url->"+url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogTools.e(TAG, "onReceivedError,errorCode->"+errorCode);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
