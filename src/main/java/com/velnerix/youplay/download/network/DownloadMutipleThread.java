/*
 * Downloads one byte range of a file over HTTP and writes it at its own offset in a shared local
 * file, reporting each chunk to the listener. The first time the server accepts the range, the
 * range is stored as a row in the threads table unless this is a resume; the row is deleted once
 * the range is complete, or rewritten with an advanced startPos when the task stops or an error
 * occurs, so a later run can continue from there. The shared latch is counted down when the range
 * finishes, stops or fails. A socket timeout reruns run on the same thread, at most three times.
 */
package com.velnerix.youplay.download.network;

import android.content.Context;
import android.util.Log;

import com.velnerix.youplay.download.Iinterface.ITaskListener;
import com.velnerix.youplay.download.bean.DownloadThreadInfo;
import com.velnerix.youplay.download.database.DAOHelper;
import com.velnerix.youplay.download.database.Downloads;
import com.velnerix.youplay.download.util.FileUtils;
import com.velnerix.youplay.download.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;

/**
 * 分块下载的线程
 */
public class DownloadMutipleThread extends Thread {
	private static final String TAG = "DownloadTaskThread";

	private DownloadTask mTask;
	private CountDownLatch mLatch;
	private DAOHelper db;
	private ITaskListener mListener;
	private Context mContext;
	private DownloadThreadInfo mThreadInfo;
	/**
	 * True once the range row exists in the database; set after the insert so a rerun after a
	 * timeout does not insert it again.
	 */
	private boolean mIsResume;
	/**
	 * Kept in a field so the count survives the nested run calls made for retries.
	 */
	private int mRetryCount;

	public DownloadMutipleThread(Context context, DownloadTask task,
			CountDownLatch latch, DownloadThreadInfo data, boolean isResume,
			ITaskListener listener) {
		mTask = task;
		mLatch = latch;
		mContext = context;
		mListener = listener;
		mIsResume = isResume;
		mThreadInfo = data;
		db = DAOHelper.Default(context);
	}

	@Override
	public void run() {
		// 设置成后台线程
		super.run();
		// Lowers this thread's priority so range transfers compete less with foreground work.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		InputStream is = null;
		RandomAccessFile raf = null;
		HttpURLConnection conn = null;
		long curDlSize = 0;
		int r = 0;
		boolean retry = false;
		try {
			String url = mThreadInfo.realUrl;
			conn = NetUtil.buildConnection(url);
			// A read stalling longer than 5000 ms throws SocketTimeoutException, which leads into
			// the retry branch below.
			conn.setReadTimeout(5000);
			conn.addRequestProperty("Range", "bytes=" + mThreadInfo.startPos
					+ "-" + mThreadInfo.endPos);
			raf = new RandomAccessFile(mThreadInfo.localFile, "rw");
			// A 206 answer holds just the range; a 200 answer holds the whole file from byte 0, so
			// it is accepted only when this range also starts at 0.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
					|| (conn.getResponseCode() == HttpURLConnection.HTTP_OK
							&& mThreadInfo.startPos == 0)) {
				// 向数据库中加入线程信息
				if (!mIsResume) {
					db.insertThreadInfo(mThreadInfo);
					mIsResume = true;
				}
				// 读取流进行写操作
				is = conn.getInputStream();
				// Seeking to startPos lets several threads write different ranges of the same file
				// without overlapping.
				raf.seek(mThreadInfo.startPos);
				// 用流读写，curDlSize记录读取的大小
				byte[] b = new byte[4096];
				// Example: startPos 1000 and endPos 4999 give total 3999; the loop ends once
				// curDlSize reaches that.
				long total = mThreadInfo.endPos - mThreadInfo.startPos;
				// The stop flag is checked before each read, so a stop takes effect after at most
				// one more 4096-byte chunk.
				while (!mTask.isStoped()
						&& (r = is.read(b)) != -1) {
					raf.write(b, 0, r);
					curDlSize += r;
					mListener.onProgressChanged(r);
					if (curDlSize >= total) {
						// DELETE information from database
						db.deleteThreadInfoByThreadId(mThreadInfo.threadId);
						mLatch.countDown();
						mListener.onStop();
						break;
					}
				}
				// Example: a range from 1000 stopped after 1500 bytes is saved with startPos 2500,
				// but only if its row still exists.
				if (mTask.isStoped()) {
					String threadId = String.valueOf(mThreadInfo.threadId);
					if (db.queryThreadInfoByThreadId(threadId) != null) {
						mThreadInfo.startPos = mThreadInfo.startPos
								+ curDlSize;
						db.updateThreadInfo(mThreadInfo);
					}
					mLatch.countDown();
					mListener.onStop();
				}
			} else {
				// TODO 重试
				mLatch.countDown();
				mListener.onError(Downloads.STATUS_ERROR_HTTP);
				Log.d(TAG, "responseCode " + conn.getResponseCode());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			String threadId = String.valueOf(mThreadInfo.threadId);
			DownloadThreadInfo data = null;
			if (null != (data = db.queryThreadInfoByThreadId(threadId))) {
				// 更新起始坐标，续传
				mThreadInfo.startPos = mThreadInfo.startPos + curDlSize;
				// Reruns the whole transfer on this same thread from the advanced startPos, and
				// only while the segment row exists and retries remain.
				db.updateThreadInfo(mThreadInfo);
				// TODO 3次失败--> 返回失败
			}
			// mRetryCount is post-incremented, so retries happen at counts 0, 1 and 2 and the
			// fourth timeout reports an error.
			if (data != null && mRetryCount++ < 3) {
				retry = true;
			} else {
				mLatch.countDown();
				mListener.onError(Downloads.STATUS_ERROR_UNKNOWN_ERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String threadId = String.valueOf(mThreadInfo.threadId);
			DownloadThreadInfo data = null;
			if (null != (data = db.queryThreadInfoByThreadId(threadId))) {
				// 更新起始坐标，续传
				mThreadInfo.startPos = mThreadInfo.startPos + curDlSize;
				db.updateThreadInfo(mThreadInfo);
			}
			mLatch.countDown();
			// Error codes are chosen in order: storage missing first, then available size smaller
			// than r, the length of the last read chunk, otherwise unknown.
			long size = FileUtils.getSdcardAvailbleSize(mContext);
			// SD卡不存在
			if (!FileUtils.isSdcardAvailable()) {
				mListener.onError(Downloads.STATUS_ERROR_SDCARD_UNAVAILBLE);
			} else if (size < r) {
				mListener.onError(Downloads.STATUS_ERROR_INSUFFICIENT_SPACE);
			} else {
				mListener.onError(Downloads.STATUS_ERROR_UNKNOWN_ERROR);
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Runs after the finally block, so the stream, file and connection are closed before the
		// rerun opens new ones from the saved startPos.
		if (retry) {
			this.run();
		}
	}
}
