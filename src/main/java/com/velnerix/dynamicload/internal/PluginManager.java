package com.velnerix.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts plugin activities and services in the app's own process: the class a WXIntent names is
 * started as a component of this app. No apk is loaded; loadApk hands back the app's class loader.
 */
public class PluginManager {

    private static PluginManager sInstance;

    private final ClassLoader mClassLoader;

    private PluginManager(Context context) {
        mClassLoader = context.getClassLoader();
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginManager(context);
        }
        return sInstance;
    }

    public PluginPackage loadApk(String apkPath) {
        return new PluginPackage(mClassLoader);
    }

    public void startPluginActivity(Context context, WXIntent intent) {
        startPluginActivityForResult(context, intent, -1);
    }

    /**
     * From an activity the result comes back to it when requestCode >= 0. Any other context starts
     * the screen in a new task.
     */
    public void startPluginActivityForResult(Context context, WXIntent intent, int requestCode) {
        toHostIntent(context, intent);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void startPluginService(Context context, WXIntent intent) {
        context.startService(toHostIntent(context, intent));
    }

    private static Intent toHostIntent(Context context, WXIntent intent) {
        String pluginClass = intent.getPluginClass();
        if (pluginClass != null) {
            intent.setClassName(context, pluginClass);
        }
        return intent;
    }
}
