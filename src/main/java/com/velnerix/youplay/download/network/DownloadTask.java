/*
 * Runs one download request on its own background thread. It checks the manager's task map, the
 * stored record and the network, notifies this task's listeners, and registers itself in the
 * manager's map. It then either creates a new record from the response length or resumes the
 * stored thread ranges, and hands each range to a DownloadMutipleThread on the manager's pool
 * along with a shared CountDownLatch and this task. The ITaskListener callbacks onProgressChanged,
 * onStop and onError add up progress, update the stored record, notify listeners and take the task
 * out of the manager's map. The stop and cancel flags are checked between steps in run, so a stop
 * ends the run through onStop.
 */
package com.velnerix.youplay.download.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velnerix.youplay.download.DownloadManager;
import com.velnerix.youplay.download.Iinterface.ITaskListener;
import com.velnerix.youplay.download.Request;
import com.velnerix.youplay.download.bean.DownloadTaskInfo;
import com.velnerix.youplay.download.bean.DownloadThreadInfo;
import com.velnerix.youplay.download.database.DAOHelper;
import com.velnerix.youplay.download.database.Downloads;
import com.velnerix.youplay.download.util.FileUtils;
import com.velnerix.youplay.download.util.NetUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;

public class DownloadTask extends Thread implements ITaskListener {
	private static final String TAG = "DownloadTask";
	private DownloadManager mDownloadManager;
	private Context mContext;
	/**
	 * Counts outstanding workers. While its count is above zero, run refuses to start again, and
	 * onStop marks the record paused only once it is null or zero.
	 */
	private CountDownLatch mLatch;
	private ConcurrentSkipListSet<MyDownloadListener> mListeners;
	/**
	 * Static, so it is shared by every task. It is filled by the static block below and by
	 * addDownloadCountChangedListener.
	 */
	private static ConcurrentSkipListSet<MyDownloadingCountChanagedListener> mCountChangedListeners;
	private DAOHelper mDbHelper;
	/**
	 * Checked between the steps of run and in onProgressChanged; when it is true, run leaves
	 * through onStop.
	 */
	private boolean isStoped;
	/**
	 * Bytes done so far. It is seeded from the record's dlCurrentBytes, raised by each
	 * onProgressChanged step, and compared with dlTotalBytes in onStop to decide whether the
	 * download is complete.
	 */
	private long mTotalProgress;
	private long mContentLength;
	private String mDownloadId;
	private boolean isCanceled;
	private DownloadTaskInfo mDownloadTaskInfo;
	private Request mRequest;
	private static final long BIG_FILE_BYTES = 10 * 1024 * 1024; // 10M
	private final boolean MUTIPLE_THREAD=false;//是否开启多线程

	static {
		if (mCountChangedListeners == null) {
			mCountChangedListeners = new ConcurrentSkipListSet<MyDownloadingCountChanagedListener>();
		}
	}

	public DownloadTask(Context context, Request request) {
		this.mContext = context;
		this.mRequest = request;
		initTask(context);
	}

	/**
	 * The set orders and matches listeners by compareTo on classFullName, so removing first makes
	 * a newly added instance with the same name replace the old one.
	 */
	public static void addDownloadCountChangedListener(MyDownloadingCountChanagedListener listener) {
		if (mCountChangedListeners.contains(listener)) {
			mCountChangedListeners.remove(listener);
		}
		mCountChangedListeners.add(listener);
	}

	/**
	 * Builds a per-task listener set and takes the DAOHelper and DownloadManager from their
	 * Default factories.
	 */
	private void initTask(Context context) {
		mListeners = new ConcurrentSkipListSet<MyDownloadListener>();
		mDbHelper = DAOHelper.Default(context);
		mDownloadManager = DownloadManager.Default(context);
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// If another task is already registered under the same id, this one exits without
		// notifying any listener.
		if (mDownloadManager.getTasks().containsKey(mRequest.rqDownloadId)) {
			Log.i(TAG, "task is exist!");
			return;
		}
		// A latch count above zero means workers from an earlier run of this object are still
		// going.
		if (mLatch != null && mLatch.getCount() > 0) {
			Log.d(TAG, "task has not finished.");
			return;
		}
		mDownloadTaskInfo = mDbHelper.queryDownloadTaskByDownloadId(mRequest.rqDownloadId);
		// A stored record that reports success ends the run; a stored record that is not finished
		// is resumed in the else branch below.
		if (mDownloadTaskInfo != null && mDownloadTaskInfo.isSuccess()) {
			Log.d(TAG, "task has download finished.");
			return;
		}
		
		// Listeners get STATUS_ERROR_NO_NET directly. onError is not called here, so no database
		// row changes and the task never enters the manager's map.
		if(NetUtil.getNetWorkType(mContext)==0){//无网络
			Iterator<MyDownloadListener> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				MyDownloadListener l = null;
				// The catch absorbs a NoSuchElementException thrown by next.
				try {
					l = iterator.next();
					l.onError(Downloads.STATUS_ERROR_NO_NET);
				}catch (NoSuchElementException e){
					
				}
			}
			return;
		}

		if (isStoped) {
			onStop();
			return;
		}
		 
		Iterator<MyDownloadListener> iterator = mListeners.iterator();
		while (iterator.hasNext()) {
			MyDownloadListener l = null;
			try {
				l = iterator.next();
				l.onPending();
			}catch (NoSuchElementException e){
				
			}
		}

		// Stop is checked again after the pending callbacks, so a stop requested while listeners
		// ran still takes effect before the task registers itself.
		if (isStoped) {
			onStop();
			return;
		}
		// From here the id is in the manager's map; onStop and onError are the paths that take it
		// out.
		mDownloadManager.getTasks().put(mRequest.rqDownloadId, this);
		mDownloadId = mRequest.rqDownloadId;
		if (mDownloadTaskInfo == null) {
			HttpURLConnection conn;
			try {

				mDownloadTaskInfo = new DownloadTaskInfo();

				conn = NetUtil.buildConnection(mRequest.rqUrl);
				// 请求从0开始的整个数据范围
				conn.setRequestProperty("Range", "bytes=" + 0 + "-" + Integer.MAX_VALUE);
				// HttpURLConnection.getContentLength returns an int and gives -1 when the length
				// is not known.
				mContentLength = conn.getContentLength();
				// 设置每个线程下载的字节数
				int threadCount = 1;// 线程的数量

				// 每个线程下载开始位置 文件总长度除以线程的数量
				long remain = mContentLength % threadCount;// 余数
				// With threadCount 1, remain is always 0 and blockSize equals the content length;
				// for example, 5000 bytes gives a blockSize of 5000.
				long blockSize = (mContentLength - remain) / threadCount;// 分配给每条线程的任务量

				initDownloadTaskInfo(mRequest, mContentLength, mDownloadTaskInfo);
				mDownloadTaskInfo.dlStatus = String.valueOf(Downloads.STATUS_RUNNING);
				// No record has been inserted yet, so a stop here makes onStop find nothing and
				// send onCancel to listeners.
				if (isStoped) {
					onStop();
					return;
				}
				mDbHelper.insertDownloadTaskInfo(mDownloadTaskInfo);

				iterator = mListeners.iterator();
				while (iterator.hasNext()) {
					MyDownloadListener l = null;
					try {
						l = iterator.next();
						l.onRunning();
					}catch (NoSuchElementException e){
						
					}
				}
				mTotalProgress = mDownloadTaskInfo.dlCurrentBytes;
				mDownloadId = mDownloadTaskInfo.dlDownloadId;

				// The latch is sized to the worker count, and each worker receives it together
				// with this task.
				mLatch = new CountDownLatch(threadCount);
				// 多线程下载
				for (int i = 0; i < threadCount; i++) {
					long startPos = i * blockSize;
					long endPos = startPos + blockSize - 1;
					if (i == 0) {
						// For thread 0 this gives endPos = startPos + blockSize + remain; a
						// 5000-byte body with one thread yields the range 0 to 5000.
						endPos = startPos + blockSize + remain;
					}
					DownloadThreadInfo threadInfo = createDownloadThreadInfo(mDownloadTaskInfo, startPos, endPos);
					DownloadMutipleThread task = new DownloadMutipleThread(mContext, this, mLatch, threadInfo, false, this);
					mDownloadManager.getThreadPool().execute(task);
				}

			} catch (IOException e) {
				e.printStackTrace();
				// An IOException from building the connection is reported as STATUS_ERROR_HTTP
				// through onError, which updates the record only if one was already inserted.
				this.onError(Downloads.STATUS_ERROR_HTTP);
			}
		} else {
			// On resume, the length and progress come from the stored record rather than from a
			// new request.
			mContentLength = mDownloadTaskInfo.dlTotalBytes;
			mTotalProgress = mDownloadTaskInfo.dlCurrentBytes;
			mDownloadId = mDownloadTaskInfo.dlDownloadId;
			if (isStoped) {
				onStop();
				return;
			}
			mDownloadTaskInfo.dlStatus = String.valueOf(Downloads.STATUS_RUNNING);
			mDbHelper.updateTaskInfo(mDownloadTaskInfo);
			iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				MyDownloadListener l = null;
				try {
					l = iterator.next();
					l.onRunning();
				} catch (NoSuchElementException e) {

				}
			}
			// Count listeners are told here on the resume path; the fresh path does not call this.
			notificateCountsChanaged();
			List<DownloadThreadInfo> threadInfos = mDbHelper.queryDownloadThreadsByDownloadId(mRequest.rqDownloadId);
			Log.d(TAG, "threadInfos size : " + threadInfos.size());
			// When no thread records exist, no worker is started and the task stays in the
			// manager's map.
			if (!threadInfos.isEmpty()) {
				mLatch = new CountDownLatch(threadInfos.size());
				for (DownloadThreadInfo threadInfo : threadInfos) {
					Log.d(TAG, threadInfo.toString());
					// Stored thread ranges are passed with true here, where the fresh path passes
					// false.
					DownloadMutipleThread task = new DownloadMutipleThread(mContext, this, mLatch, threadInfo, true, this);
					mDownloadManager.getThreadPool().execute(task);
				}
			} else {
				Log.d(TAG, "theadInfos is empty");
			}

		}

	}

	/**
	 * Equality and ordering go by classFullName, so removing first lets the newest instance with a
	 * given name replace the older one.
	 */
	public void addListener(MyDownloadListener listener) {
		if (listener != null) {
			Log.i(TAG, "addListener  iscontained : " + mListeners.contains(listener));
			if (mListeners.contains(listener)) {
				mListeners.remove(listener);
			}
			boolean result = mListeners.add(listener);
			Log.i(TAG, "addListener  add result : " + result);
		}
	}

	public void removeListener(MyDownloadListener listener) {
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	private void initDownloadTaskInfo(Request request, long contentLength, DownloadTaskInfo downloadTaskInfo) {
		downloadTaskInfo.dlDownloadId = request.rqDownloadId;
		downloadTaskInfo.dlTitle = request.rqTitle;
		downloadTaskInfo.dlDescription = request.rqDescription;
		downloadTaskInfo.dlUri = request.rqUrl;
		// Besides filling the record, the version chosen here also feeds the destination path
		// built on the next line.
		downloadTaskInfo.dlVersion = TextUtils.isEmpty(request.rqVersion) ? "1.0" : request.rqVersion;// 版本号为空时默认为1.0
		downloadTaskInfo.dlDestination = FileUtils.getFilePathDownloading(mContext, request.rqFileName, request.rqMiniType, downloadTaskInfo.dlDownloadId,
				downloadTaskInfo.dlVersion, downloadTaskInfo.dlUri);
		downloadTaskInfo.dlMimetype = request.rqMiniType;
		downloadTaskInfo.dlTotalBytes = contentLength;// 文件总的字节数
		final long now = System.currentTimeMillis();
		downloadTaskInfo.dlCreateTime = now;
		downloadTaskInfo.dlLastmod = now;
		downloadTaskInfo.dlObligate_1 = request.rqExtralValue1;
		downloadTaskInfo.dlObligate_2 = request.rqExtralValue2;
		downloadTaskInfo.dlObligate_3 = request.rqExtralValue3;
		downloadTaskInfo.dlObligate_4 = request.rqExtralValue4;
		downloadTaskInfo.dlObligate_5 = request.rqExtralValue5;
	}

	public boolean isStoped() {
		return isStoped;
	}

	public void setStoped(boolean isStoped) {
		this.isStoped = isStoped;
	}

	/**
	 * Cancel implies stop. Clearing cancel leaves the stop flag as it was.
	 */
	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
		if (isCanceled) {
			setStoped(isCanceled);
		}
	}

	/**
	 * Each range gets a fresh random threadId, and its base and real URL both start as the task
	 * URI.
	 */
	private DownloadThreadInfo createDownloadThreadInfo(DownloadTaskInfo downloadTaskInfo, long startPos, long endPos) {
		DownloadThreadInfo threadInfo = new DownloadThreadInfo();
		threadInfo.downloadId = downloadTaskInfo.dlDownloadId;
		threadInfo.baseUrl = downloadTaskInfo.dlUri;
		threadInfo.realUrl = downloadTaskInfo.dlUri;
		threadInfo.localFile = new File(downloadTaskInfo.dlDestination);
		threadInfo.startPos = startPos;
		threadInfo.endPos = endPos;
		threadInfo.threadId = UUID.randomUUID().toString();
		return threadInfo;
	}

	@Override
	public void onProgressChanged(int step) {
		mTotalProgress += step;
		if (!isStoped()) {
			Iterator<MyDownloadListener> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				MyDownloadListener l = null;
				try {
					l = iterator.next();
					l.onProgress(mTotalProgress, mContentLength);
				} catch (NoSuchElementException e) {

				}
			}
		}
	}

	@Override
	public void onStop() {
		// 将任务信息更新到数据库
		final String downloadId = mDownloadTaskInfo != null ? mDownloadTaskInfo.dlDownloadId : mRequest.rqDownloadId;
		mDownloadTaskInfo = mDbHelper.queryDownloadTaskByDownloadId(downloadId);
		if (mDownloadTaskInfo != null) {
			mDownloadTaskInfo.dlCurrentBytes = mTotalProgress;
			mDownloadTaskInfo.dlLastmod = System.currentTimeMillis();

			// Completion needs exact equality: with a total of 5000, a progress of 5000 succeeds,
			// while 4999 takes the stop path.
			if (mTotalProgress == mDownloadTaskInfo.dlTotalBytes) {// 判断是否下载完成
				mDownloadTaskInfo.dlStatus = String.valueOf(Downloads.STATUS_SUCCESS);// 成功
				mDownloadTaskInfo.dlDestination = FileUtils.getFilePathAndRenameFinished(mDownloadTaskInfo.dlDestination);// 设置下载路径
				mDbHelper.updateTaskInfo(mDownloadTaskInfo);

				Iterator<MyDownloadListener> iterator = mListeners.iterator();
				while (iterator.hasNext()) {
					MyDownloadListener l = null;
					try {
						l = iterator.next();
						l.onFinish(mDownloadTaskInfo.dlDestination);
					} catch (NoSuchElementException e) {

					}
				}
				notificateCountsChanaged();
				if (mDownloadManager.getTasks().containsKey(downloadId)) {// 成功下载，则从集合中移除
					mDownloadManager.getTasks().remove(downloadId);
				}
			} else {

				// The paused status is set only when no workers remain. While workers are still
				// outstanding, the record keeps its status but still saves the byte count.
				if (mLatch == null || mLatch.getCount() == 0) {
					mDownloadManager.getTasks().remove(mDownloadId);
					mDownloadTaskInfo.dlStatus = String.valueOf(Downloads.STATUS_PAUSED_BY_APP);
				}

				// On cancel, the stored thread ranges are deleted instead of saving progress; the
				// task row itself is left in place.
				if (!isCanceled) {
					mDbHelper.updateTaskInfo(mDownloadTaskInfo);
				} else {
					mDbHelper.deleteThreadInfosByDownloadId(mDownloadTaskInfo.dlDownloadId);
				}

				Iterator<MyDownloadListener> iterator = mListeners.iterator();
				while (iterator.hasNext()) {
					MyDownloadListener l = null;
					try {
						l = iterator.next();
						if (!isCanceled) {
							l.onStop();
						} else {
							l.onCancel(downloadId);
						}
					} catch (NoSuchElementException e) {

					}
				}

				if (mDownloadManager.getTasks().containsKey(downloadId)) {
					mDownloadManager.getTasks().remove(downloadId);
				}
			}
		} else {
			Iterator<MyDownloadListener> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				MyDownloadListener l = null;
				try {
					l = iterator.next();
					l.onCancel(downloadId);
				} catch (NoSuchElementException e) {

				}
			}
			if (mDownloadManager.getTasks().containsKey(downloadId)) {
				mDownloadManager.getTasks().remove(downloadId);
			}
		}

	}

	@Override
	public void onError(int errorCode) {
		// 将任务信息更新到数据库
		mDownloadTaskInfo = mDbHelper.queryDownloadTaskByDownloadId(mDownloadId);
		if (mDownloadTaskInfo != null) {
			mDownloadTaskInfo.dlStatus = String.valueOf(errorCode);
			mDownloadTaskInfo.dlLastmod = System.currentTimeMillis();

			mDbHelper.updateTaskInfo(mDownloadTaskInfo);
		}

		Iterator<MyDownloadListener> iterator = mListeners.iterator();
		while (iterator.hasNext()) {
			MyDownloadListener l = null;
			try {
				l = iterator.next();
				l.onError(errorCode);
			} catch (NoSuchElementException e) {

			}
		}
		notificateCountsChanaged();
		if (mDownloadManager.getTasks().containsKey(mDownloadId)) {
			mDownloadManager.getTasks().remove(mDownloadId);
		}
	}

	/**
	 * Each call walks its own iterator over the shared listeners. The count is re-read from the
	 * manager for each listener.
	 */
	private void notificateCountsChanaged() {
		Iterator<MyDownloadingCountChanagedListener> countIterator = mCountChangedListeners.iterator();
		while (countIterator.hasNext()) {
			MyDownloadingCountChanagedListener clistener = countIterator.next();
			clistener.onDownloadingCountChanged(mDownloadManager.getDownloadingCount());
		}
	}
}
