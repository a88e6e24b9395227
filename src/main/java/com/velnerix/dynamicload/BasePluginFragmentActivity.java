package com.velnerix.dynamicload;

import android.support.v4.app.FragmentActivity;

import com.velnerix.dynamicload.internal.PluginManager;
import com.velnerix.dynamicload.internal.WXIntent;

/**
 * Base activity of every screen. It runs in the app's own process, so that is the activity itself,
 * and a WXIntent starts the class it names in this app through PluginManager.
 */
public class BasePluginFragmentActivity extends FragmentActivity implements Plugin {

    protected BasePluginFragmentActivity that = this;

    public void startPluginActivity(WXIntent intent) {
        startPluginActivityForResult(intent, -1);
    }

    /**
     * A requestCode below 0 asks for no result, as with startActivityForResult.
     */
    public void startPluginActivityForResult(WXIntent intent, int requestCode) {
        PluginManager.getInstance(that).startPluginActivityForResult(that, intent, requestCode);
    }

    public void startPluginService(WXIntent intent) {
        PluginManager.getInstance(that).startPluginService(that, intent);
    }
}
