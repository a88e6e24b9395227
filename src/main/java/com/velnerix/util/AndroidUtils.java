/*
 * Static helpers over Android system services and the file system: density conversions, screen and
 * status bar sizes, the app's own version, network state, the soft keyboard, the first-run flag,
 * APK install, and recursive file size and delete. The class keeps no state of its own. The two
 * network checks share one lookup of the active network, and the first-run pair reads and writes a
 * flag kept by PrefrenceUtil.
 */
package com.velnerix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * 类描述：系统、屏幕、网络、输入法等常用工具类
 */
public class AndroidUtils {

    /**
     * Adding 0.5 before the int cast rounds a positive result to the nearest pixel: 10dp at
     * density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * scaledDensity includes the user's font size setting, so text follows it: 14sp at 3.0 gives
     * 42 + 0.5 = 42.5, cast to 42.
     */
    public static int sp2px(Context context, float spValue) {
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static DisplayMetrics getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).heightPixels;
    }

    /**
     * 0 when the system defines no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the framework has no dimen of that name.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getVersionCode(Context context) {
        try {
            // Flag 0 asks for no extra package info; a NameNotFoundException for the app's own
            // package becomes 0, and an empty name below.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        return DeviceId.getDeviceID(context);
    }

    /**
     * True when the running system is newer than the given API level.
     */
    public static boolean checkGTAndroidVersion(int apiLevel) {
        // Strictly greater: 23 gives false on API 23 itself and true from 24.
        return Build.VERSION.SDK_INT > apiLevel;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Null means no ConnectivityManager or no active network, and both count as unavailable.
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True on a connected mobile network of a 2G kind (GPRS, EDGE, CDMA, 1xRTT, iDEN).
     */
    public static boolean is2GMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Wi-Fi and other non-mobile types are ruled out first, so the subtype is read only for
        // mobile connections; unlisted subtypes such as LTE fall to default.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static void showInputMethod(Context context, View view) {
        // Focus comes first because showSoftInput acts on the view that takes input; SHOW_IMPLICIT
        // is a request the system may decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideInputMethod(Activity activity) {
        // With no focused view there is no window token to hide against, so nothing is done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 1 on the first run, until setAPPUsed; 0 after. Kept in PrefrenceUtil's first-use flag.
     */
    public static int isFirstUse(Context context) {
        return PrefrenceUtil.getIsFirstUseMolizhen(context) ? 1 : 0;
    }

    public static void setAPPUsed(Context context) {
        PrefrenceUtil.setIsFirstUseMolizhen(context, false);
    }

    /**
     * Opens the system installer on the APK file, which the manifest's FileProvider (authority
     * package + ".files") hands over as a content Uri that the installer may read.
     */
    public static void installUpdateApp(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the installer; the read grant passes access
        // to the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // getUriForFile throws IllegalArgumentException for a path outside the roots that the
        // provider declares.
        Uri apk = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(apkPath));
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Bytes in the file, or in all files under the directory; 0 for null or a missing file.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // listFiles returns null for a plain file, which is how files and directories are told
        // apart here.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        // A directory holding a 100-byte file and a subdirectory with a 50-byte file totals 150;
        // directories add no bytes of their own.
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /**
     * e.g. 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
     */
    public static String formatFileSize(long size) {
        // Units step by 1024: 1048575 is still under the MB bound and prints "1024.00KB", because
        // %.2f rounds 1023.999 up.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2fMB", size / (1024.0 * 1024));
        }
        return String.format("%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Deletes the directory's contents, the directory itself kept; a plain file is deleted.
     */
    public static void recursionDeleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            file.delete();
            return;
        }
        // Each child is emptied before it is deleted, since File.delete fails on a directory that
        // still has contents.
        for (File child : children) {
            recursionDeleteFile(child);
            child.delete();
        }
    }
}
