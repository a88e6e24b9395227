/*
 * A single shared handler: init installs it as the process default and keeps the handler it
 * replaces. Each uncaught exception is logged and then passed to that earlier handler.
 */
package com.velnerix.crash;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The current default is read before replacing it, so the chain to the earlier handler is
        // kept.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        // Without an earlier handler, logging is all that happens.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
