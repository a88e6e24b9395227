/*
 * Both constructors go through the two-argument one, so views built in code and views inflated
 * from layouts get the same settings, clients and script interface. The chrome client is kept in a
 * field so that a loading listener set later reaches the instance installed here.
 */
package com.velnerix.widget.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView with JavaScript on, the app's WebViewClient and WebChromeClient, and the "utils"
 * JavaScript interface.
 */
public class BaseWebView extends WebView {

    private final DefaultWebChromeClient mChromeClient = new DefaultWebChromeClient();

    public BaseWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new DefaultWebViewClient());
        setWebChromeClient(mChromeClient);
        // The interface is registered in the constructor, so it is present before any page can be
        // loaded into this view.
        addJavascriptInterface(new UtilsJSInterface(this), UtilsJSInterface.INTERFACE_NAME);
    }

    public void setOnWebLoadingListener(DefaultWebChromeClient.OnWebLoadingListener listener) {
        mChromeClient.setOnWebLoadingListener(listener);
    }
}
