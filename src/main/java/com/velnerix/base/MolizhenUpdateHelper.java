/*
 * Checks a remote version file for a newer app build, asks the user to confirm, downloads the
 * package on a worker thread and then starts its installation. update() fetches the version
 * response and, when its version_code is greater than the installed one, calls promptUpdate, whose
 * confirm button leads to showDownloadDialog. That method stores the response in a field, starts a
 * DownloadRunnable and shows a progress dialog. The runnable reports progress, completion or
 * failure as Handler messages. The handler sends them to the dialog or, once the user has moved
 * the download to the background, to a notification, and on completion installs the file the
 * runnable wrote.
 */
package com.velnerix.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.velnerix.bean.VersionUpdateResponse;
import com.velnerix.constant.Globals;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.manager.UpdateDownloadNotificationManager;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.FileTool;
import com.velnerix.util.CloseUtil;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.widget.dialog.UpdateConfirmDialog;
import com.velnerix.widget.dialog.UpdateDownloadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Instance fields hold the state of the current update flow; starting another download overwrites
 * the stored response and dialog.
 */
public class MolizhenUpdateHelper {
    private static MolizhenUpdateHelper mMolizhenUpdateHelper;

    /**
     * Creates the single instance on first call; the Handler field is built then, so it binds to
     * the Looper of the thread making that first call.
     */
    public static MolizhenUpdateHelper instance() {
        if (mMolizhenUpdateHelper == null) {
            mMolizhenUpdateHelper = new MolizhenUpdateHelper();
        }
        return mMolizhenUpdateHelper;
    }

    private MolizhenUpdateHelper() {
    }

    /**
     * checkUpdateSuccess gets hasNewVersion true only when the server's version_code exceeds the
     * installed version code, false otherwise; checkUpdateFailed is called on a network error or a
     * response without data.
     */
    public interface CheckUpdateListener {
        void checkUpdateSuccess(boolean hasNewVersion, VersionUpdateResponse response);

        void checkUpdateFailed();
    }

    /**
     * Message codes sent from DownloadRunnable to mHandler; for DOWN_UPDATE, arg1 carries the
     * percentage.
     */
    public static final int DOWN_UPDATE = 1;
    public static final int DOWN_FINISH = 2;
    public static final int DOWN_FAILED = 3;
    /**
     * True once the user moves the download to the background, so progress goes to the
     * notification instead of the dialog; reset to false when a download finishes or fails.
     */
    private boolean isBack = false;
    /**
     * The download loop runs while this is false; a true value ends it without sending
     * DOWN_FINISH.
     */
    private boolean interceptFlag = false;

    /**
     * Set in showDownloadDialog; the handler reads its apk_url to find the downloaded file.
     */
    private VersionUpdateResponse response;
    private UpdateDownloadDialog updateDownloadDialog;
    /**
     * Created only when the user taps the download dialog's positive button.
     */
    private UpdateDownloadNotificationManager notificationManager;

    /**
     * Handles messages on the Looper it was created on, so the worker thread's reports reach the
     * dialog and notification there rather than on the download thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    if (isBack) {
                        notificationManager.setProgress(msg.arg1, DOWN_UPDATE);
                    } else {
                        updateDownloadDialog.setProgress(msg.arg1);
                    }
                    break;
                case DOWN_FINISH:
                    if (isBack) {
                        // arg1 is 0 here because DOWN_FINISH is sent with sendEmptyMessage; the
                        // second argument tells the notification which state to show.
                        notificationManager.setProgress(msg.arg1, DOWN_FINISH);
                    } else {
                        updateDownloadDialog.dismiss();
                    }
                    isBack = false;
                    // The file name comes from the same apk_url with the same slash removal as in
                    // DownloadRunnable.run, so it names the file just written.
                    AndroidUtils.installUpdateApp(mContext
                            , Globals.AutoUpdatePak_Path + FileTool.getFileNameFromUrl(response.data.apk_url).replace("/", ""));
                    break;
                case DOWN_FAILED:
                    if (isBack) {
                        notificationManager.setProgress(msg.arg1, DOWN_FAILED);
                    } else {
                        updateDownloadDialog.dismiss();
                    }
                    isBack = false;
                    Toast.makeText(mContext, mContext.getResources().getString(R.string._ver_download_failure), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Application context taken in update(), used by the handler for installation and the failure
     * toast.
     */
    private Context mContext;

    public void update(final CheckUpdateListener listener, final Context context) {
        mContext = context.getApplicationContext();
        // Default version-file location, replaced by the ver_url saved from an earlier check when
        // one is stored.
        String url = "https://upgrade.example/client/ver_hf.json";
        String updateVersionUrl = PrefrenceUtil.getUpdateVersionUrl(context);
        if (updateVersionUrl != null && !"".equals(updateVersionUrl)) {
            url = updateVersionUrl;
        }
        // The timestamp query parameter makes every request URL different, which keeps caches from
        // returning an older version file.
        HttpManager.loadData("get", url + "?ts=" + System.currentTimeMillis(), HttpManager.getEmptyParams(null)
                , new OnRequestListener() {
                    @Override
                    public void loadDataSuccess(Object t) {
                        VersionUpdateResponse response = (VersionUpdateResponse) t;
                        if (response != null && response.data != null) {
                            int versionCode = AndroidUtils.getVersionCode(context);
                            // Example: installed code 41 and server code 42 leads to the prompt;
                            // equal codes report hasNewVersion false and show nothing.
                            if (versionCode < response.data.version_code) {
                                if (listener != null) {
                                    listener.checkUpdateSuccess(true, response);
                                }
                                if (response.data.ver_url != null && !"".equals(response.data.ver_url)) {
                                    // Stores the server-given location so the next check uses it
                                    // instead of the default.
                                    PrefrenceUtil.putUpdateVersionUrl(context, response.data.ver_url);
                                }
                                promptUpdate(response, context);
                            } else {
                                if (listener != null) {
                                    listener.checkUpdateSuccess(false, response);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.checkUpdateFailed();
                            }
                        }
                    }

                    @Override
                    public void loadDataError(Throwable t) {
                        if (listener != null) {
                            listener.checkUpdateFailed();
                        }
                    }
                }
                , VersionUpdateResponse.class);
    }

    /**
     * Shows the confirm dialog; nothing downloads until its positive button is tapped.
     */
    private void promptUpdate(final VersionUpdateResponse response, final Context context) {
        UpdateConfirmDialog dialog = new UpdateConfirmDialog();
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDialog(context, response);
            }
        });
        dialog.setUpdateInfo(response);
        dialog.show(context);
    }

    private void showDownloadDialog(final Context context, final VersionUpdateResponse response) {
        // Stored before the thread starts so the handler can read apk_url when DOWN_FINISH
        // arrives.
        this.response = response;
        updateDownloadDialog = new UpdateDownloadDialog();
        updateDownloadDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches reporting to a new notification for the rest of this download.
                isBack = true;
                notificationManager = new UpdateDownloadNotificationManager(context);
            }
        });
        // Cleared before the thread starts so the mode of an earlier background download does not
        // carry over.
        isBack = false;
        new Thread(new DownloadRunnable(Globals.AutoUpdatePak_Path, response.data.apk_url)).start();
        updateDownloadDialog.show(context);
    }


    /**
     * Downloads apkUrl into the directory path on the thread that runs it, reporting only through
     * mHandler.
     */
    class DownloadRunnable implements Runnable {

        private String path;
        private String apkUrl;

        public DownloadRunnable(String apkPath, String url) {
            this.path = apkPath;
            this.apkUrl = url;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream ins = null;
            FileOutputStream outStream = null;
            try {
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Any status other than 200 becomes an IOException, so the catch block sends
                // DOWN_FAILED.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                int length = conn.getContentLength();
                ins = conn.getInputStream();
                File file = new File(path);
                if (!file.exists()) {
                    // mkdir creates only the last level of path, so its parent must already exist.
                    file.mkdir();
                }
                String apkName = FileTool.getFileNameFromUrl(apkUrl).replace("/", "");
                File apkFile = new File(file, apkName);
                // Opening the stream replaces any earlier file with the same name.
                outStream = new FileOutputStream(apkFile);
                int count = 0;
                // 20 KB buffer; each read sends one progress message.
                byte buf[] = new byte[20 * 1024];
                do {
                    int numread = ins.read(buf);
                    count += numread;
                    // Example: 51200 bytes read of a 204800-byte file gives 0.25 * 100 = 25.
                    int progress = (int) (((float) count / length) * 100);
                    // Message.obtain takes from the message pool, since one message is sent per
                    // read.
                    Message msg = Message.obtain();
                    msg.what = DOWN_UPDATE;
                    msg.arg1 = progress;
                    mHandler.sendMessage(msg);
                    // read returns -1 at end of stream; the progress message for that read goes
                    // out first, then DOWN_FINISH, and the loop stops.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWN_FINISH);
                        break;
                    }
                    outStream.write(buf, 0, numread);
                } while (!interceptFlag);
                outStream.close();
                ins.close();
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWN_FAILED);
            } finally {
                CloseUtil.close(outStream);
                CloseUtil.close(ins);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
