/*
 * Keeps one notification under a fixed id, so each setProgress call replaces the earlier one
 * instead of adding another. Every call updates the same builder and posts it again.
 */
package com.velnerix.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velnerix.base.MolizhenUpdateHelper;
import com.velnerix.huangfeng.R;

/**
 * Shows the update download in the notification bar once the user sends it to the background.
 */
public class UpdateDownloadNotificationManager {

    private static final String CHANNEL_ID = "update_download";
    private static final int NOTIFY_ID = 1001;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private final NotificationCompat.Builder mBuilder;

    public UpdateDownloadNotificationManager(Context context) {
        // The application context is kept so the manager does not hold on to the caller's context.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification must be posted to an existing channel; low importance
        // shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string._ver_update_dialog_title), NotificationManager.IMPORTANCE_LOW));
        }
        // With only-alert-once set, later progress updates do not sound or vibrate again.
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID).setSmallIcon(R.drawable.logo)
                .setContentTitle(mContext.getString(R.string.app_name)).setOnlyAlertOnce(true);
    }

    /**
     * state is MolizhenUpdateHelper.DOWN_UPDATE with progress in percent, DOWN_FINISH or DOWN_FAILED.
     */
    public void setProgress(int progress, int state) {
        if (state == MolizhenUpdateHelper.DOWN_UPDATE) {
            mBuilder.setProgress(100, progress, false).setContentText(progress + "%");
        } else {
            // Any state other than DOWN_UPDATE ends the download. A max of 0 removes the bar, and
            // auto-cancel lets a tap dismiss the notification. Any state other than DOWN_FINISH
            // shows the failure text.
            mBuilder.setProgress(0, 0, false).setAutoCancel(true).setContentText(mContext.getString(
                    state == MolizhenUpdateHelper.DOWN_FINISH ? R.string._ver_download_finish_install : R.string._ver_download_failure));
        }
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }
}
