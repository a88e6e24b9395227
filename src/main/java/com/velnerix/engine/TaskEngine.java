/*
 * Stores and reads a per-user "new task" flag in preferences, keyed by task_new_tip joined to the
 * logged-in user's id, e.g. task_new_tip_123.
 */
package com.velnerix.engine;

import android.content.Context;

import com.velnerix.base.UserCenter;
import com.velnerix.util.PrefUtils;

public class TaskEngine {

    private static final String KEY_SP_TASK_NEW_TIP = "task_new_tip"; //任务通知

    private static String getTaskNewTipKey() {
        // An empty key is returned when logged out; both public methods check login first, so it
        // is never used for storage.
        String key = "";
        if (UserCenter.isLogin()) {
            key = KEY_SP_TASK_NEW_TIP + "_" + UserCenter.user().user_id;
        }
        return key;
    }

    /**
     * 获得是否有新任务通知
     *
     * @param context
     * @return
     */
    public static boolean hasTaskNewTip(Context context) {
        boolean hasNewTip = false;
        // Logged-out users always read false.
        if (UserCenter.isLogin()) {
            hasNewTip = PrefUtils.getInstance(context).getBoolean(getTaskNewTipKey(), false);
        }
        return hasNewTip;
    }

    /**
     * 设置是否有新任务通知
     *
     * @param context
     * @param hasNewTip
     */
    public static void setTaskNewTip(Context context, boolean hasNewTip) {
        // Writes are skipped entirely when logged out, so the flag cannot be set before login.
        if (UserCenter.isLogin()) {
            PrefUtils.getInstance(context).addBoolean(getTaskNewTipKey(), hasNewTip);
        }
    }
}
