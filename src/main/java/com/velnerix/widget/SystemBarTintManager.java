/*
 * Sets the status and navigation bar colours of an activity's window, each only while its tint is
 * enabled. Both flags start false, so colour calls made before enabling do nothing, and enabling
 * later does not apply an earlier colour.
 */
package com.velnerix.widget;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status and navigation bars of an activity's window.
 */
public class SystemBarTintManager {

    private final Window mWindow;
    private boolean mStatusBarTintEnabled;
    private boolean mNavigationBarTintEnabled;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
        // The window must draw its own system bar backgrounds, or the colours set later are not
        // shown.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintEnabled = enabled;
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavigationBarTintEnabled = enabled;
    }

    /**
     * Colours every bar whose tint is enabled.
     */
    public void setTintColor(int color) {
        setStatusBarTintColor(color);
        if (mNavigationBarTintEnabled) {
            mWindow.setNavigationBarColor(color);
        }
    }

    public void setStatusBarTintColor(int color) {
        if (mStatusBarTintEnabled) {
            mWindow.setStatusBarColor(color);
        }
    }
}
