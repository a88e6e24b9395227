/*
 * Downloads a file over HTTP into apkPath/apkName on a background-priority thread and reports the
 * outcome to a Handler. run opens the connection with 30-second connect and read timeouts, and on
 * a 200 reply streams the body to disk in chunks sized from the declared length. Its finally block
 * posts one Message whose what is the status and whose arg1 is the caller's apkDownloadType, then
 * releases the connection and streams.
 */
package com.velnerix.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velnerix.dynamicload.internal.MagicsdkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloadTask implements Runnable{
	private static String TAG = "ApkDownloadTask";
	private static final int KbDefault = 1024;
	private String apkName, apkPath, apkDownloadUrl;
	private int apkDownloadType;
	private Handler handler;

	public ApkDownloadTask(String apkName,String apkPath,String apkDownloadUrl,int apkDownloadType,
			Handler handler) {
		this.apkName = apkName;
		this.apkPath = apkPath;
		this.apkDownloadUrl = apkDownloadUrl;
		this.apkDownloadType = apkDownloadType;
		this.handler = handler;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		HttpURLConnection conn = null;
		InputStream istream = null;
		File apkFile = null;
		FileOutputStream output = null;
		int downloadStatus = 0 ;
		try {
			URL url = new URL(apkDownloadUrl);
			
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				File apkDir = new File(apkPath);
				if (!apkDir.exists()) {
					apkDir.mkdirs();
				}

				istream = conn.getInputStream();
				int size = conn.getContentLength();
				int current = 0;
				apkFile = new File(apkPath,apkName);
				output = new FileOutputStream(apkFile);
				int byteBuffer = KbDefault;
				// buffer size is chosen by the download size in megabytes
				int mbSize = size / 1024 / 1024;
				if (mbSize < 5) {
					byteBuffer = KbDefault * 2;
				}else if (mbSize < 15) {
					byteBuffer = KbDefault * 6;
				}else if (mbSize < 35) {
					byteBuffer = KbDefault * 14;
				}else if (mbSize < 55) {
					byteBuffer = KbDefault * 22;
				}else if (mbSize < 75) {
					byteBuffer = KbDefault * 30;
				}else{
					byteBuffer = KbDefault * 40;
				}
				byte[] buffer = new byte[byteBuffer];
				int read,times = 0;
				while((read = istream.read(buffer)) != -1){
					current += read;
					output.write(buffer,0,read);
					output.flush();
					if(times > 100 || times == 0){
						times = 0 ;
					}
					times++ ;
				}
				downloadStatus = MagicsdkManager.DOWNLOAD_SUCCESS ;
			} else {
				// A non-200 reply yields status 3 and no file is created.
				downloadStatus = 3 ;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			// Only a file already opened for writing is removed, so a failure before that point
			// leaves nothing to delete.
			if (apkFile!=null && apkFile.exists()) {
				apkFile.delete() ;
			}
			downloadStatus = MagicsdkManager.DOWNLOAD_FAILED ;
		}finally{
			// This runs after success, a non-200 reply or an exception alike, so handler must not
			// be null; the message goes out before the streams are closed.
			Message msg = Message.obtain();
			msg.what = downloadStatus;
			msg.arg1 = apkDownloadType;
			handler.sendMessage(msg);
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (istream != null) {
					istream.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
