package com.velnerix.ui.base;

import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.velnerix.application.VelnerixApp;

/**
 * Base of every screen of the app: the base library's BaseAty (toasts, loading dialog, storage
 * permission and key dispatch to fragments) plus the start check, the task list kept by
 * VelnerixApp and the page count of screens without fragments.
 */
public class BaseAty extends com.velnerix.base.ui.base.BaseAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VelnerixApp.addToTask(this);
        checkPoint(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasFragment()) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!hasFragment()) {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    @Override
    protected void onDestroy() {
        VelnerixApp.removeFromTask(this);
        super.onDestroy();
    }

    /**
     * Without an entry point (the process was restarted past the splash) the splash is started
     * again, this screen finishes and false is returned. The splash overrides this.
     */
    protected boolean checkPoint(BaseAty aty) {
        return VelnerixApp.checkPoint(aty);
    }

    /**
     * Analytics pages are counted per activity only for screens that return false here; VelnerixApp
     * turns Umeng's own activity tracking off.
     */
    protected boolean hasFragment() {
        return true;
    }
}
