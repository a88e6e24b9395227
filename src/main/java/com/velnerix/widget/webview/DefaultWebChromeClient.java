/*
 * Passes title and loading progress from a WebView on to an optional listener. It also shows page
 * JavaScript confirm and alert boxes as ConfirmDialog fragments when the WebView sits in a
 * FragmentActivity. With any other context both methods return false, so the WebView's own
 * handling applies.
 */
package com.velnerix.widget.webview;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velnerix.widget.dialog.ConfirmDialog;

public class DefaultWebChromeClient extends WebChromeClient {

    /**
     * May be null, for example after the no-argument constructor; the callbacks then do nothing.
     */
    protected OnWebLoadingListener listener;

    public interface OnWebLoadingListener {
        void onReceivedTitle(WebView view, String title);

        void onProgressChanged(WebView view, int newProgress);
    }

    public DefaultWebChromeClient() {
        super();
    }

    public DefaultWebChromeClient(OnWebLoadingListener listener) {
        setOnWebLoadingListener(listener);
    }

    public void setOnWebLoadingListener(OnWebLoadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (listener != null) {
            listener.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (listener != null) {
            listener.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

        // Returning true means this client must finish the JsResult. The page's script waits until
        // confirm or cancel is called, so the dialog is made non-cancelable and each button
        // settles the result exactly once.
        boolean handle = false;
        Context ctx = view.getContext();
        if (ctx instanceof FragmentActivity) {
            handle = true;
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setMessage(message).setPositiveButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (result != null) {
                        result.confirm();
                    }
                }
            }).setNegativeButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (result != null) {
                        result.cancel();
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity) ctx).getSupportFragmentManager(), "confirm");
        }
        return handle;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        boolean handle = false;
        Context ctx = view.getContext();
        if (ctx instanceof FragmentActivity) {
            handle = true;
            ConfirmDialog dialog = new ConfirmDialog();
            // An alert has only an OK outcome. The negative button gets empty text and no
            // listener, so result.confirm() from the positive button is the only way the page
            // resumes.
            dialog.setMessage(message).setPositiveButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (result != null) {
                        result.confirm();
                    }
                }
            }).setNegativeButton("", null);// 不设置事件
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity) ctx).getSupportFragmentManager(), "alert");
        }
        return handle;
    }
}
