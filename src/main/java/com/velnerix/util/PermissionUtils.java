/*
 * Wraps runtime permission checks and requests for storage, camera and audio. Callers check with
 * checkPermissions, and if anything is denied requestPermissions either asks directly or first
 * shows a non-cancelable rationale dialog. The answer arrives later in the activity's
 * onRequestPermissionsResult, where verifyPermissions reads grantResults and the request code
 * tells the groups apart. The checkAndRequest methods combine both steps and return true only when
 * everything is already granted.
 */
package com.velnerix.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.velnerix.huangfeng.R;

/**
 * 权限工具类
 *
 */

public class PermissionUtils {

    /**
     * Request codes 0x65, 0x66 and 0x67 (101, 102, 103) come back in onRequestPermissionsResult to
     * identify which group was asked for.
     */
    public static final int PERMISSION_STORAGE_CODE = 0x65;
    public static final int PERMISSION_CAMERA_CODE = 0x66;
    public static final int PERMISSION_AUDIO_CODE = 0x67;

    public static final String[] PERMISSION_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};
    public static final String[] PERMISSION_AUDIO = {Manifest.permission.RECORD_AUDIO};

    private static final String TAG = "PermissionUtils";

    /**
     * 检查权限数组是否都已经被授权
     * @param permissions 权限数组
     */
    public static boolean checkPermissions(@NonNull Context ctx, @NonNull String[] permissions) {
        // An empty array counts as fully granted here, unlike verifyPermissions where empty
        // results count as denied.
        if (permissions.length < 1) {
            return true;
        }
        // Stops at the first permission not granted; one denial in the storage pair fails the
        // whole check.
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断某个权限是否已经被授权
     * @param permission 权限名
     */
    public static boolean checkPermission(@NonNull Context ctx, @NonNull String permission) {
        return ActivityCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查 读取、存储设备 系统权限
     */
    public static boolean checkStoragePermissions(@NonNull Context ctx) {
        return checkPermissions(ctx, PERMISSION_STORAGE);
    }

    /**
     * 判断onRequestPermissionsResult回调中的grantResults参数，是否都是授权状态
     * @param grantResults 回调中的grantResults参数
     */
    public static boolean verifyPermissions(@Nullable int[] grantResults) {
        // Null or empty grantResults, as delivered when a request is cancelled, are treated as
        // denial.
        if (grantResults == null) {
            return false;
        }
        int len = grantResults.length;
        if (len < 1) {
            return false;
        }
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断 app 是否需要显示权限说明
     * @param permissions 权限数组
     */
    public static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String[] permissions) {
        if (permissions.length < 1) {
            return false;
        }
        // True as soon as any one permission needs an explanation, so a single flagged permission
        // brings up the dialog for the whole group.
        for (String s : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 向系统请求权限
     * @param requestCode 请求码,方便在 {@link Activity#onRequestPermissionsResult(int, String[], int[])} 回调中辨认请求源
     * @param msg         如果app需要显示权限说明，这里可以设置权限说明的文本
     */
    public static void requestPermissions(@NonNull final Activity activity, @NonNull final String[] permissions, @Nullable final int requestCode, @Nullable String msg) {
        if (shouldShowRequestPermissionRationale(activity, permissions)) {
            // Not cancelable, so the only way out is OK, which then sends the request; the system
            // prompt appears only after the user taps it.
            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }).create();
            dialog.show();
        } else {
            // When no rationale is needed, including on the first request, the system prompt is
            // shown directly.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * 检查某个权限组的权限是否都已经被授权，没有权限，向系统请求
     * @param permissions 权限数组
     * @param requestCode 请求码,方便在 {@link Activity#onRequestPermissionsResult(int, String[], int[])} 回调中辨认请求源
     * @param msg         如果app需要显示权限说明，这里可以设置权限说明的文本
     * @see #checkPermissions(Context, String[])
     * @see #requestPermissions(Activity, String[], int, String)
     */
    public static boolean checkAndRequestPermission(@NonNull Activity activity, @NonNull String[] permissions, @Nullable int requestCode, @Nullable String msg) {
        // A false return means a request has been started, not refused; the outcome must be read
        // in onRequestPermissionsResult.
        if (!checkPermissions(activity, permissions)) {
            requestPermissions(activity, permissions, requestCode, msg);
            return false;
        }
        return true;
    }

    /**
     * 检查 读取、存储设备 系统权限，没有权限，向系统请求
     * @param msg 如果app需要显示权限说明，这里可以设置权限说明的文本
     * @see #checkPermissions(Context, String[])
     * @see #requestPermissions(Activity, String[], int, String)
     */
    public static boolean checkAndRequestStoragePermission(@NonNull Activity activity, @Nullable String msg) {
        return checkAndRequestPermission(activity, PERMISSION_STORAGE, PERMISSION_STORAGE_CODE, msg);
    }

    public static boolean checkAndRequestStoragePermission(@NonNull Activity activity, @Nullable int msgResId) {
        // Resolves the resource id to text with getString before delegating.
        return checkAndRequestStoragePermission(activity, activity.getString(msgResId));
    }

    public static boolean checkAndRequestStoragePermission(@NonNull Activity activity) {
        // Uses the default storage tip string as the rationale text.
        return checkAndRequestStoragePermission(activity, R.string._permission_sdcard_tip_default);
    }
}
