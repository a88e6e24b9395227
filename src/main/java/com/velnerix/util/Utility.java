package com.velnerix.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MessageOperationBean;
import com.velnerix.huangfeng.R;
import com.velnerix.widget.util.FriendDateFormat;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Times below are epoch seconds, as the server sends them.
 */
public class Utility {

    /** Letters further apart than this, in seconds, each show their time. */
    private static final double LETTER_TIME_GAP = 5 * 60;

    /**
     * The signed-in user's token, "" when no one is signed in.
     */
    public static String getUt() {
        return UserCenter.isLogin() ? UserCenter.user().ut : "";
    }

    public static boolean isSelf(String userId) {
        return UserCenter.isLogin() && userId != null && userId.equals(UserCenter.user().user_id);
    }

    public static void closeSafely(Closeable closeable) {
        CloseUtil.close(closeable);
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String getStringFromInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            CloseUtil.close(in);
        }
    }

    public static String getHost(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    public static boolean isApkInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * False when no activity handles the intent or starting it is refused.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * A duration in seconds as mm:ss or hh:mm:ss; a negative one shows as 00:00.
     */
    public static String getAllTimeFormat(long seconds) {
        return TimeUtils.FormatSecond(Math.max(seconds, 0));
    }

    public static String getMessageDate4Show(double time) {
        return FriendDateFormat.friendlyTime((long) (time * 1000));
    }

    public static String getCommentDate4Show(double time) {
        return FriendDateFormat.friendlyTime((long) (time * 1000));
    }

    /**
     * e.g. "06-01 20:30".
     */
    public static String getForecastDate4Show(double time) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date((long) (time * 1000)));
    }

    /**
     * True when the two times are more than LETTER_TIME_GAP apart.
     */
    public static boolean isNeedShowTime4Letter(double time, double lastTime) {
        return Math.abs(time - lastTime) > LETTER_TIME_GAP;
    }

    /**
     * What the operator did, by action (like, comment, gift, subscribe), to follow the operator's
     * name.
     */
    public static String getOperationDes(MessageOperationBean item) {
        int resId;
        if ("like".equals(item.action)) {
            resId = R.string._message_operation_like;
        } else if ("comment".equals(item.action)) {
            resId = R.string._message_operation_comment;
        } else if ("gift".equals(item.action)) {
            resId = R.string._message_operation_gift;
        } else if ("subscribe".equals(item.action)) {
            resId = R.string._message_operation_subscribe;
        } else {
            resId = R.string._message_operation_other;
        }
        return VelnerixApp.getAppContext().getString(resId);
    }
}
