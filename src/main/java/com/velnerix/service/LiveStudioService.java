/*
 * Runs a started, unbound service that drives screen live streaming and recording through a
 * LiveAndRecordHandle. The handle is prepared once at creation. Each start command then fills it
 * with the capture result, the user token and the media bean taken from the intent, and starts it.
 * A full wake lock is held from each start until destruction. Orientation changes and camera
 * errors are forwarded to the handle's live view, and EventBus events stop the stream or toggle
 * the microphone. On Save_Video, the main-thread handler moves the current live-log id into the
 * stored pending set, removes that log on a worker thread and stops the service.
 */
package com.velnerix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velnerix.bean.MediaBean;
import com.velnerix.bean.event.CameraErrorEvent;
import com.velnerix.bean.event.LiveStudioServiceEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.constant.HFConstant;
import com.velnerix.magicsdk.core.MagicRecorder;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.LogTools;
import com.velnerix.util.PrefrenceUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveStudioService extends Service {
	// config params
	private static final boolean DEBUG = true;

	private static final String TAG = "LiveStudioService";
	/**
	 * Keys written by startLiveRecorderService and read back in onStartCommand; a missing result
	 * code reads as 0.
	 */
	public static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";
	public static final String EXTRA_LIVE_EVENT = "EXTRA_LIVE_EVENT";
	public static final String EXTRA_USER_UT = "EXTRA_USER_UT";

	// for broadcast setting
	private Intent screenCaptureIntent;
	private int resultCode;
	private String ut;
	private MediaBean mVideoBean;
	private LiveAndRecordHandle liveAndRecordHandle;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	private ScreenConfigBroadcastReceiver scbr;

	// for liveAndRecordHanlde
	private boolean isRecording;
	/**
	 * Values of Message.what that the handler's switch dispatches on; any other value is ignored.
	 */
	private static final int Mic_Update = 20;
	public static final int Msg_ToastLiveTraffic = 21;
	public static final int PrepareDone = 17;
	public static final int Save_Video = 10;
	public static final int Write_Live_Log_Callback = 11;
	private static final int TIME_OUT = 5 * 60 * 1000;
	/**
	 * Set by Write_Live_Log_Callback and cleared when Save_Video queues the log; Save_Video uses
	 * it to choose between handling the log at once or 500 ms later.
	 */
	private boolean isWriteLiveLogFinish = false;

	private static Object sSync = new Object();
	public boolean sAlive;

	// service data
	private MediaProjectionManager mMediaProjectionManager;
	private MediaProjection projection;

	/**
	 * The extras of the projection permission result are merged into the top level of this intent,
	 * and onStartCommand later hands the whole intent to the handle as the screen-capture intent.
	 */
	public static void startLiveRecorderService(Context context, int resultCode, Intent data, MediaBean videoBean,
			String ut) {
		Intent intent = new Intent(context, LiveStudioService.class);
		intent.putExtra(EXTRA_RESULT_CODE, resultCode);
		// With null data, no projection extras are copied and only the result code, bean and token
		// travel.
		if (data != null) {
			intent.putExtras(data);
		}
		intent.putExtra(EXTRA_LIVE_EVENT, videoBean);
		intent.putExtra(EXTRA_USER_UT, ut);
		context.startService(intent);
	}

	// -- service life cycle --

	@Override
	public void onCreate() {
		super.onCreate();
		EventBus.getDefault().register(this);
		if (DEBUG) {
			LogTools.e(TAG, "创建服务");
		}
		// The projection manager is fetched only when this version check passes; otherwise the
		// field stays null.
		if (AndroidUtils.checkGTAndroidVersion(19)) {
			mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		}
		// The handle is given the handler below, whose PrepareDone case calls back into
		// onPrepareDone; prepare runs here, before any start command supplies capture data.
		this.liveAndRecordHandle = new LiveAndRecordHandle(this, handler);
		this.liveAndRecordHandle.prepare();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		// Because the lock is not reference-counted, the acquire in every start command is undone
		// by the single release in onDestroy.
		wakeLock.setReferenceCounted(false);
		scbr = new ScreenConfigBroadcastReceiver();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// Registered for the service's whole life and unregistered in onDestroy.
		registerReceiver(scbr, mIntentFilter);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event ev) {
		if (ev instanceof LiveStudioServiceEvent) {
			LiveStudioServiceEvent event = (LiveStudioServiceEvent) ev;
			// Type 0 stops the stream, type 1 toggles the microphone, and any other type is
			// ignored.
			switch (event.eventType) {
			case 0:
				// stop live
				stopScreenRecord();
				break;
			case 1:
				// toggle mic
				MagicRecorder recorder = liveAndRecordHandle != null ? liveAndRecordHandle.getRecorder() : null;
				if (recorder != null) {
					// State 2 only makes the view show the mike closed. States 0 and 1 flip the
					// recorder flag, and the view changes only when the recorder reports success.
					// For example, with state 0, setMicForbiddenLiving(true) returns true and the
					// view shows the mike closed.
					if (recorder.getMicForbiddenLiving() == 2) {
						liveAndRecordHandle.getmLiveView().setMikeStateOpen(false);
					} else if (recorder.getMicForbiddenLiving() == 0) {
						if (setMicForbiddenLiving(true)) {
							liveAndRecordHandle.getmLiveView().setMikeStateOpen(false);
						}
					} else if (recorder.getMicForbiddenLiving() == 1) {
						if (setMicForbiddenLiving(false)) {
							liveAndRecordHandle.getmLiveView().setMikeStateOpen(true);
						}
					}
				}
				break;

			}
		} else if (ev instanceof CameraErrorEvent) {
			CameraErrorEvent cameraErrorEvent = (CameraErrorEvent) ev;
			if (liveAndRecordHandle != null && liveAndRecordHandle.getmLiveView() != null) {
				liveAndRecordHandle.getmLiveView().notifyCameraError(cameraErrorEvent);
			}
		}
	}

	/**
	 * Returns false when there is no recorder, so the caller leaves the view unchanged.
	 */
	private boolean setMicForbiddenLiving(boolean forbidden) {
		MagicRecorder recorder = liveAndRecordHandle.getRecorder();
		if (recorder != null) {
			return recorder.setMicForbiddenLiving(forbidden);
		}
		return false;
	}

	/**
	 * Started on a new thread from Save_Video. An empty id does nothing; otherwise removeLogInfo
	 * deletes the id's .log file and its pending-set entry.
	 */
	private class UploadLiveLogThread implements Runnable {

		String event_id;

		public UploadLiveLogThread(String event_id) {
			this.event_id = event_id;
		}

		@Override
		public void run() {
			if (!TextUtils.isEmpty(event_id)) {
				String filePath = HFConstant.getAppDataPath(event_id + ".log");
				File tmpFile = new File(filePath);
				if (tmpFile == null) {
					return;
				}
				if (tmpFile.length() < 3120) {
					removeLogInfo(event_id);
					return;
				}
				removeLogInfo(event_id);
			}

		}

	}

	/**
	 * Deletes the file first, then rewrites the stored set without this id; when no set is stored,
	 * preferences are left untouched.
	 */
	private void removeLogInfo(String event_id) {
		File tmpFile = new File(HFConstant.getAppDataPath(event_id + ".log"));
		if (tmpFile != null) {
			tmpFile.delete();
		}
		Set<String> logInfos = PrefrenceUtil.getLiveLogsList(getApplicationContext());
		if (logInfos != null) {
			logInfos.remove(event_id);
			PrefrenceUtil.putLiveLogsList(getApplicationContext(), logInfos);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the service, so these
	 * cases run on the main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PrepareDone:
				liveAndRecordHandle.onPrepareDone(msg.arg1);
				break;
			// Both branches take the current log id, blank it and add it to the pending set before
			// uploading; without the write-log callback, those steps wait 500 ms. stopSelf runs
			// immediately in both cases.
			case Save_Video:
				isRecording = false;
				if (isWriteLiveLogFinish) {
					// 有log文件的情况
					isWriteLiveLogFinish = false;
					String event_id = PrefrenceUtil.getCurrentLiveLogEventID(getApplicationContext());
					// Blanking the id keeps the next onStartCommand from treating it as a leftover
					// session.
					PrefrenceUtil.putCurrentLiveLogEventID(getApplicationContext(), "");
					Set<String> logInfos = PrefrenceUtil.getLiveLogsList(getApplicationContext());
					if (logInfos == null) {
						logInfos = new HashSet<String>();
					}
					logInfos.add(event_id);
					PrefrenceUtil.putLiveLogsList(getApplicationContext(), logInfos);
					new Thread(new UploadLiveLogThread(event_id)).start();
				} else {
					// log文件可能没生成功，让上面的hanlder多等一会
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							isWriteLiveLogFinish = false;
							String event_id = PrefrenceUtil.getCurrentLiveLogEventID(getApplicationContext());
							PrefrenceUtil.putCurrentLiveLogEventID(getApplicationContext(), "");
							Set<String> logInfos = PrefrenceUtil.getLiveLogsList(getApplicationContext());
							if (logInfos == null) {
								logInfos = new HashSet<String>();
							}
							logInfos.add(event_id);
							PrefrenceUtil.putLiveLogsList(getApplicationContext(), logInfos);
							new Thread(new UploadLiveLogThread(event_id)).start();
						}
					}, 500);
				}
				stopSelf();
				break;
			case Write_Live_Log_Callback:
				isWriteLiveLogFinish = true;
				break;
			case Mic_Update:
				liveAndRecordHandle.getmLiveView().setMikeStateOpen(false);
				break;
			}
		}
	};

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Acquired on every start; this is safe to repeat because the lock is not
		// reference-counted.
		wakeLock.acquire();
		if (DEBUG) {
			LogTools.i(TAG, "onStartCommand...");
		}
		if (intent != null) {
			screenCaptureIntent = intent;
			mVideoBean = (MediaBean) intent.getSerializableExtra(EXTRA_LIVE_EVENT);
			// The previous id is read before the new video id overwrites it. For example, if "a"
			// is stored and "b" is starting, "a" joins the pending set and the current id becomes
			// "b".
			String event_id = PrefrenceUtil.getCurrentLiveLogEventID(getApplicationContext());
			PrefrenceUtil.putCurrentLiveLogEventID(getApplicationContext(), mVideoBean.video_id);
			if (!TextUtils.isEmpty(event_id) && !event_id.equals(mVideoBean.video_id)) {
				// 来到这里，说明上次结束直播后log没有上传
				Set<String> logInfos = PrefrenceUtil.getLiveLogsList(getApplicationContext());
				if (logInfos == null) {
					logInfos = new HashSet<String>();
				}
				logInfos.add(event_id);
				PrefrenceUtil.putLiveLogsList(getApplicationContext(), logInfos);
			}
			resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
			ut = intent.getStringExtra(EXTRA_USER_UT);

			this.liveAndRecordHandle.initHandle(screenCaptureIntent, resultCode, ut, mVideoBean);
			this.liveAndRecordHandle.start();
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		this.wakeLock.release();
		unregisterReceiver(scbr);
		sAlive = false;
		if (DEBUG) {
			LogTools.i(TAG, "onDestroy...");
		}
		super.onDestroy();
		// Unregistered after super.onDestroy, so events can still arrive until this line.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * stop record screen, save file
	 *
	 */
	private void stopScreenRecord() {
		if (this.liveAndRecordHandle != null) {
			liveAndRecordHandle.stopScreenRecord(null);
		}
	}

	/**
	 * 屏幕方向改变广播接收器
	 */
	class ScreenConfigBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Forwards only when both the handle and its live view exist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
				if (liveAndRecordHandle != null && liveAndRecordHandle.getmLiveView() != null) {
					liveAndRecordHandle.getmLiveView().notifyOrientationChange();
				}
			}
		}
	}
}
