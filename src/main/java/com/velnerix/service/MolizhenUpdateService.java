/*
 * Downloads an update APK on a background thread, shows its progress in a notification, and then
 * offers the file for install. A caller goes through startMolizhenUpdateService, which packs the
 * URL, target folder, a random notification id and the forced-update flag into a plugin intent.
 * onStartCommand copies these values into fields and launches a DownloadRunnable. The runnable
 * streams the file to disk, posts progress to the shared NotificationManager, and reports the
 * result by sending itself to mHandler. The handler then replaces the progress notification with a
 * finished or failed one.
 */
package com.velnerix.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.BasePluginService;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CloseUtil;
import com.velnerix.util.FileTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MolizhenUpdateService extends BasePluginService {
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAILED = 3;
	/**
	 * These are shared by every download started in this service instance. Each runnable reads nm
	 * at notify time, but copies builder when the runnable is created.
	 */
	private NotificationManager nm;
	private NotificationCompat.Builder builder;
	private String url;
	private String path;
	private int id;
	private boolean interceptFlag = false;
	private boolean isFocibleUpdate;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the DownloadRunnable that sent the message, so the id, builder, path and
			// URL belong to that download, not to the service's current fields.
			DownloadRunnable task = (DownloadRunnable) msg.obj;
			switch (msg.what) {
			case DOWN_OVER:
				nm.cancel(task.id);// 直接进行移除
				// The same id is reused, so the finished notification takes the place of the
				// cancelled progress one. path is joined to the file name by plain concatenation,
				// so it must end with a separator to name the file that run() wrote through new
				// File(dir, name).
				showIntentApkNotify(task.builder, nm, task.id, task.path + FileTool.getFileNameFromUrl(task.apkUrl).replace("/", ""), FileTool.getFileNameFromUrl(task.apkUrl).replace("/", ""));
				// 安装应用
				AndroidUtils.installUpdateApp(that, task.path + FileTool.getFileNameFromUrl(task.apkUrl).replace("/", ""));
				break;
			case DOWN_FAILED:
				nm.cancel(task.id);// 直接进行移除
				showIDownloadErrorNotify(task.builder, nm, task.id, FileTool.getFileNameFromUrl(task.apkUrl).replace("/", ""));
				break;
			}
			super.handleMessage(msg);
		}

	};

	public static void startMolizhenUpdateService(Context context, String url, String path, boolean isFocibleUpdate) {
		BasePluginFragmentActivity aty = (BasePluginFragmentActivity) context;
		WXIntent wxIntent = new WXIntent("com.velnerix.molizhen", MolizhenUpdateService.class);
		wxIntent.putExtra("url", url);
		wxIntent.putExtra("path", path);
		// Math.random() returns a value in [0, 1), so the id falls in 0 to 1023. Two downloads can
		// draw the same id and then share one notification slot.
		wxIntent.putExtra("id", (int) (Math.random() * 1024));
		wxIntent.putExtra("isFocibleUpdate", isFocibleUpdate);
		aty.startPluginService(wxIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent there is no URL or path to read, so no download is started.
		if (intent == null) {
			return START_REDELIVER_INTENT;
		}
		url = intent.getStringExtra("url");
		path = intent.getStringExtra("path");
		id = intent.getIntExtra("id", -1);
		isFocibleUpdate = intent.getBooleanExtra("isFocibleUpdate", false);
		// 启动通知栏下载
		nm = (NotificationManager) that.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title is the URL's file name with slashes removed, which is the same name run()
		// gives the saved file.
		builder = new NotificationCompat.Builder(that).setContentTitle(FileTool.getFileNameFromUrl(url).replace("/", "")).setSmallIcon(R.drawable.logo);

		// 进行下载
		new Thread(new DownloadRunnable(path, url)).start();

		return super.onStartCommand(intent, flags, startId);
	}

	class DownloadRunnable implements Runnable {
		private String path;
		private String apkUrl;
		/**
		 * Copied from the outer fields when the runnable is constructed, so it keeps the values
		 * from the onStartCommand call that created it.
		 */
		private int id = MolizhenUpdateService.this.id;
		private NotificationCompat.Builder builder = MolizhenUpdateService.this.builder;

		public DownloadRunnable(String path, String apkUrl) {
			this.path = path;
			this.apkUrl = apkUrl;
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

				int length = conn.getContentLength();
				ins = conn.getInputStream();
				File file = new File(path);
				if (!file.exists()) {
					// mkdir creates only one level, so the parent of path must already exist.
					// Otherwise opening the output stream throws and the DOWN_FAILED branch runs.
					file.mkdir();
				}
				String apkName = FileTool.getFileNameFromUrl(apkUrl).replace("/", "");
				File apkFile = new File(file, apkName);
				outStream = new FileOutputStream(apkFile);

				int count = 0;
				byte buf[] = new byte[20480];
				// Each pass reads up to 20480 bytes, updates the notification, then writes. The
				// loop exits through the numread check once read() reports end of stream.
				do {
					int numread = ins.read(buf);
					count += numread;
					// Float division keeps the fraction until it is scaled: 250000 of 1000000
					// bytes gives 0.25 * 100 = 25.
					int progress = (int) (((float) count / length) * 100);
					// 下载进度
					builder.setProgress(100, progress, false);
					nm.notify(id, builder.build());
					// This check runs after notify, so the last progress value is shown before
					// DOWN_OVER is posted.
					if (numread <= 0) { 
						mHandler.obtainMessage(DOWN_OVER, this).sendToTarget();
						break;
					}
					outStream.write(buf, 0, numread);
				} while (!interceptFlag);

				outStream.close();
				ins.close();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(DOWN_FAILED, this).sendToTarget();
			} finally {
				CloseUtil.close(outStream);
				CloseUtil.close(ins);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * 下载完毕后 显示意图
	 */
	public void showIntentApkNotify(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, int notifyId, String apk_path, String apkName) {

		// Reuses the progress builder, so the icon carries over. setAutoCancel removes the
		// notification once it is tapped.
		mBuilder.setAutoCancel(true).setContentTitle(apkName + getString(R.string._ver_download_finish)).setContentText(getString(R.string._ver_download_finish_install)).setTicker(getString(R.string._ver_download_finish));
		Intent apkIntent = new Intent();
		apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		apkIntent.setAction(Intent.ACTION_VIEW);
		// Tapping opens a file URI of the APK with the package-archive MIME type, in a new task.
		Uri uri = Uri.fromFile(new File(apk_path));
		apkIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		PendingIntent contextIntent = PendingIntent.getActivity(that, 0, apkIntent, 0);
		mBuilder.setContentIntent(contextIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * 下载失败 处理失败事件
	 */
	public void showIDownloadErrorNotify(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, int notifyId, String apkName) {

		// The title is the file name followed by the error string. No content intent is set here.
		mBuilder.setAutoCancel(true).setContentTitle(apkName + getString(R.string._ver_download_error)).setContentText(getString(R.string._ver_download_error)).setTicker(getString(R.string._ver_download_error));

		mNotificationManager.notify(notifyId, mBuilder.build());

	}
}
