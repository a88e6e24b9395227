/*
 * Runs video uploads as a started Android service and relays their progress as app-wide
 * broadcasts. An upload intent queues a positive local video id in a static wait list, skipping
 * ids already queued. It then starts at most one upload if the static running list holds fewer
 * than VideoFilesManager.NUM_VIDUP_THREADS tasks. The callback object adds each task to the
 * running list when its thread begins and removes it when it ends, then posts another dequeue to
 * the main thread, so one waiting upload starts per finished one. Each progress or failure step
 * posts a BC_ACTION_VideoUpload broadcast on the main thread; static helpers register receivers
 * for it and for the thumbnail and delete broadcasts.
 */
package com.velnerix.lfupload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velnerix.lfupdate.R;
import com.velnerix.lfupload.manager.RuntimeManager;
import com.velnerix.lfupload.pojo.SRVideo;
import com.velnerix.lfupload.upload.Task_UpVideo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServiceFilesMan extends Service {

	public static final String TAG = "FManSrv";
	public static final String ACTION_VideoUpload						= "video_upload";
	public static final String ACTION_VideoShare						= "video_share";

	public static final String	EXT_VIDID_LOCAL										= "video_id_local";

	public static final String BC_ACTION_VidThumbLoad					= "BC-video-thumb-load";
	public static final String EXT_VIDEO_Thumbnail						= "video_thumbnail";

	/**
	 * Every upload callback step broadcasts under this single action. Receivers tell the steps
	 * apart by which of the EXT_VIDUP_ReqKey, EXT_VIDUP_UpCover, EXT_VIDUP_UpFile or
	 * EXT_VIDUP_Error extras is present, and EXT_VIDID_LOCAL names the video.
	 */
	public static final String BC_ACTION_VideoUpload					= "BC-video-upload";
	public static final String 	EXT_RET_JSON					     	= "ret-json";
	public static final String 	EXT_VIDUP_ReqKey					    = "video_up_ReqKey";
	public static final String 	EXT_VIDUP_UpCover					    = "video_up_UpCover";
	public static final String 	EXT_VIDUP_UpFile				        = "video_up_UpFile";
	public static final String  EXT_STR_Error                           = "ext_str_error";
	public static final String  EXT_VIDUP_Error                         = "video_up_Error";

	/**
	 * Registers a receiver for upload broadcasts. Any exception from registration is logged and
	 * swallowed, so the caller gets no signal that it failed.
	 */
	public static void registerReceiver_VidUp(Context context, BroadcastReceiver receiver){
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BC_ACTION_VideoUpload);
			context.registerReceiver(receiver, filter);
		}catch(Exception e){
			Log.e(TAG, "registerReceiver_VidUp", e);
		}
	}

	public static final String BC_ACTION_VideoShared 					= "BC-video-shared";
	public static final String EXT_VIDEO_ShareTo					    = "video_ShareTo";

	public static final String BC_ACTION_VideoDelete 					= "BC-video-delete";
	public static final String EXT_VIDID_REMOTE							= "video_id_remote";

	/**
	 * Same pattern as the upload helper: a registration failure is only logged.
	 */
	public static void registerReceiver_VidThumbLoad(Context context, BroadcastReceiver receiver){
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BC_ACTION_VidThumbLoad);
			context.registerReceiver(receiver, filter);
		}catch(Exception e){
			Log.e(TAG, "registerReceiver_VidThumbLoad", e);
		}
	}

	private static final int OnFail 					= 1;
	private static final int OnStep_KeyReq 				= 2;
	private static final int OnStep_CoverUpload			= 3;
	private static final int OnStep_FileUpload 			= 4;
	private static final int OnThreadBegin 				= 5;
	private static final int OnThreadEnd 				= 6;

	// file manager error code -> message string resource
	protected static Map<Integer, Integer> gMap_FmanErr = new HashMap<>();
	static{
		// Only these codes have a fallback text. onFail uses it only when the callback passes no
		// error string, and a code missing here yields a broadcast with no EXT_STR_Error.
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_USERABORT, R.string.MagicSDK_FmanErr_USERABORT);

		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPVID_REQUEST, R.string.MagicSDK_FmanErr_UPVID_REQUEST);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPVID_COVER, R.string.MagicSDK_FmanErr_UPVID_COVER);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPVID_FILE, R.string.MagicSDK_FmanErr_UPVID_FILE);

		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPFILE_BEGIN, R.string.MagicSDK_FmanErr_UPFILE_BEGIN);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPFILE_CONTENT, R.string.MagicSDK_FmanErr_UPFILE_CONTENT);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPFILE_END, R.string.MagicSDK_FmanErr_UPFILE_END);

		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPLARGE_REQKEY_RESP, R.string.MagicSDK_FmanErr_UPLARGE_REQKEY_RESP);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPLARGE_FILERETRY_EXC, R.string.MagicSDK_FmanErr_UPLARGE_FILERETRY_EXC);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPLARGE_PARTRETRY_EXC, R.string.MagicSDK_FmanErr_UPLARGE_PARTRETRY_EXC);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPLARGE_NOFINISH, R.string.MagicSDK_FmanErr_UPLARGE_NOFINISH);
		gMap_FmanErr.put(VideoFilesManager.ERRC_FMAN_UPLARGE_ENV_ERR, R.string.MagicSDK_FmanErr_UPLARGE_ENV_ERR);
	}

	/**
	 * Local video ids waiting to upload, shared by all service instances. Adds and removals lock
	 * on the list itself.
	 */
	protected static final List<Long> 			gList_VidUp_wait = new ArrayList<>();
	/**
	 * Tasks whose threads have begun and not yet ended. Its size limits how many uploads
	 * onStartCommand_impl_VidUp may start.
	 */
	protected static final List<Task_UpVideo> 	gList_VidUp_running = new ArrayList<>();
	/**
	 * Receivers collected by addBroadcastReceiverListFromDraftItem so they can all be unregistered
	 * in one call. This list is not synchronized.
	 */
	private static List<BroadcastReceiver> broadcastReceiverListFromDraftItem = new ArrayList<>();
	protected VideoFilesManager mVideoFilesManager 			= null;
	protected RuntimeManager mRuntimeManager 				= null;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return onStartCommand_impl(intent, flags, startId);
	}

	/**
	 * Refreshes the manager singletons, then, for an upload action, queues the id and tries to
	 * start one upload. Any exception, including the one a null intent causes at getAction, is
	 * logged, and the service still returns START_STICKY_COMPATIBILITY.
	 */
	protected int onStartCommand_impl(Intent intent, int flags, int startId) {
		this.resetContext();

		try{
			String strAction = intent.getAction();
			if(ACTION_VideoUpload.equalsIgnoreCase(strAction)){
				 // A missing extra yields 0, which the positive-id check below ignores; the
				 // dequeue attempt still runs.
				 long lVidId = intent.getLongExtra(EXT_VIDID_LOCAL, 0);
				Log.i(TAG, "onStartCommand: video(local_id=" + lVidId + ") upload start ...");

				// An id already waiting is not queued twice, so two requests for the same id leave
				// one entry.
				if(lVidId > 0 && gList_VidUp_wait.indexOf(lVidId) < 0){
					synchronized(gList_VidUp_wait){
						gList_VidUp_wait.add(lVidId);
					}
				}

				// Called even when nothing was added, so a repeated request can still start a
				// waiting upload if a slot is free.
				this.onStartCommand_impl_VidUp();
			}
		}
		catch(Exception e){
			Log.e(TAG, "onStartCommand: ", e);
		}

		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Fetches the singletons the callbacks use. It runs on each start command so the fields are
	 * set before any upload begins; a failure is logged and leaves the fields as they were.
	 */
	protected void resetContext() {
		try{
			this.mRuntimeManager = RuntimeManager.getInstance();
			this.mVideoFilesManager = VideoFilesManager.getInstance();
		}
		catch(Exception e){
			Log.e(TAG, "resetContext", e);
		}
	}

	/**
	 * Starts at most one queued upload. It returns -1 when the queue is empty or the running count
	 * has reached NUM_VIDUP_THREADS. Otherwise it removes the oldest id and hands that id's local
	 * record, with a new callback, to srvUtil_video_upload, then returns 0. An id with no local
	 * record is dropped from the queue without any broadcast.
	 */
	protected int onStartCommand_impl_VidUp(){
		if(gList_VidUp_wait.isEmpty()){
			Log.w(TAG, "onStartCommand(VidUp): no more video to upload!");
			return -1;
		}

		// When every slot is taken, the id stays queued until an onThreadEnd posts another call
		// here.
		if(gList_VidUp_running.size() >= VideoFilesManager.NUM_VIDUP_THREADS){
			Log.w(TAG, "onStartCommand(VidUp): too many video upload running ...");
			return -1;
		}

		long lVidId;
		synchronized(gList_VidUp_wait){
			lVidId = gList_VidUp_wait.remove(0);
		}

		SRVideo srVideo = this.mVideoFilesManager.getVideoLocal(lVidId);
		if(srVideo != null){
			Log.w(TAG, "onStartCommand(VidUp): upload local_id=" + lVidId + " ...");
			this.mVideoFilesManager.srvUtil_video_upload(srVideo, new CB_VideoUpload_this());
		}

		return 0;
	}

	public static void addBroadcastReceiverListFromDraftItem(BroadcastReceiver receiver) {
		broadcastReceiverListFromDraftItem.add(receiver);
	}

	/**
	 * Unregisters every collected receiver from the given context and logs and skips any that
	 * fail, for example one already unregistered. It then empties the list, so each receiver is
	 * tried once.
	 */
	public static void unregisterReceiverListFromDraftItem(Context context) {
		int count = broadcastReceiverListFromDraftItem.size();
		for(int i = 0; i < count;i++) {
			BroadcastReceiver receiver = broadcastReceiverListFromDraftItem.get(i);
			try {
				context.unregisterReceiver(receiver);
			}
			catch (Exception e) {
				Log.e(TAG, "unregisterReceiverListFromDraftItem", e);
			}
		}
		broadcastReceiverListFromDraftItem.clear();
	}

	/**
	 * Broadcasts that a video was deleted. A local id of 0 or a null remote id is left out of the
	 * intent, so receivers must handle either extra being absent.
	 */
	public static void sendVideoDeleteBroadcast(Context context, long lVideoId_local, String strVideoId_remote) {
		Intent intentB = new Intent(BC_ACTION_VideoDelete);
		if( lVideoId_local != 0 ){
			intentB.putExtra(EXT_VIDID_LOCAL, lVideoId_local);
		}

		if( strVideoId_remote != null ){
			intentB.putExtra(EXT_VIDID_REMOTE, strVideoId_remote);
		}

		context.sendBroadcast(intentB);
	}

	public static void registerReceiver_VideoDelete(Context context, BroadcastReceiver receiver){
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BC_ACTION_VideoDelete);
			context.registerReceiver(receiver, filter);
		}catch(Exception e){
			Log.e(TAG, "registerReceiver_VideoDelete", e);
		}
	}

	/**
	 * Receives the callbacks for one upload. Each reporting step moves to the main thread through
	 * RuntimeManager.postMain_Runnable before it builds its broadcast, and any exception there is
	 * logged and not rethrown, so a failing step sends nothing.
	 */
	class CB_VideoUpload_this implements VideoFilesManager.CB_VideoUpload{
		public static final String TAG 						    = "FManSrv/VidCB";

		protected CB_VideoUpload_this(){

		}

		/**
		 * The raw code always goes in EXT_VIDUP_Error. The error text comes from the given strErr,
		 * else from the mapped resource string for iErrCode, else is left out. For example, a null
		 * strErr with ERRC_FMAN_USERABORT sends the USERABORT resource text.
		 */
		@Override
		public void onFail(String strCbTag, final long lVideoId, final int iErrCode, final String strErr, final JSONObject retJson) {
			mRuntimeManager.postMain_Runnable(new Runnable() {
				@Override
				public void run() {
					try{
						Intent intentB = new Intent(BC_ACTION_VideoUpload);
						intentB.putExtra(EXT_VIDID_LOCAL	    		, lVideoId);
						intentB.putExtra(EXT_VIDUP_Error           		, iErrCode);
						if(strErr != null){
							intentB.putExtra(EXT_STR_Error, strErr);
						}
						else if(gMap_FmanErr.containsKey(iErrCode)){
							intentB.putExtra(EXT_STR_Error, mRuntimeManager.getContext().getString(gMap_FmanErr.get(iErrCode)));
						}
						if(retJson != null){ intentB.putExtra(EXT_RET_JSON, retJson.toString());	}

						mRuntimeManager.getContext().sendBroadcast(intentB);
					}
					catch(Exception e){
						Log.e(TAG, "on fail", e);
					}
				}
			});
		}

		/**
		 * When the key was granted, the server's data.video_id and data.share_url are written onto
		 * the local record with the current time, and update() is called before the broadcast.
		 * Both steps share one try block, so if retJson lacks these fields or the local record is
		 * gone, the broadcast is skipped too.
		 */
		@Override
		public void onStep_KeyReq(String strCbTag, final long lVideoId, final boolean bKeyGot, final JSONObject retJson) {
			mRuntimeManager.postMain_Runnable(new Runnable() {
				@Override
				public void run() {
					try{
						if(bKeyGot){
							SRVideo srVideo_local = VideoFilesManager.getInstance().getVideoLocal(lVideoId);
							JSONObject datajson = retJson.getJSONObject("data");
							srVideo_local.remoteVideoId = datajson.getString("video_id");
							srVideo_local.share_url = datajson.getString("share_url");

							srVideo_local.uploadKeyTime = new Date();
							srVideo_local.update();
						}

						Intent intentB = new Intent(BC_ACTION_VideoUpload);
						intentB.putExtra(EXT_VIDID_LOCAL	    			, lVideoId);
						intentB.putExtra(EXT_VIDUP_ReqKey			    , bKeyGot);
						if(retJson != null){ intentB.putExtra(EXT_RET_JSON, retJson.toString());	}

						mRuntimeManager.getContext().sendBroadcast(intentB);
					}
					catch(Exception e){
						Log.e(TAG, "on video key request", e);
					}
				}
			});
		}

		/**
		 * Broadcasts only whether the cover upload succeeded; no local record is changed.
		 */
		@Override
		public void onStep_CoverUpload(String strCbTag, final long lVideoId, final boolean bUploaded, final JSONObject retJson) {
			mRuntimeManager.postMain_Runnable(new Runnable() {
				@Override
				public void run() {
					try{
						Intent intentB = new Intent(BC_ACTION_VideoUpload);
						intentB.putExtra(EXT_VIDID_LOCAL	    		, lVideoId);
						intentB.putExtra(EXT_VIDUP_UpCover			    , bUploaded);
						if(retJson != null){ intentB.putExtra(EXT_RET_JSON, retJson.toString());	}

						mRuntimeManager.getContext().sendBroadcast(intentB);
					}
					catch(Exception e){
						Log.e(TAG, "on video cover upload", e);
					}
				}
			});
		}

		/**
		 * The progress values go under the literal keys "bFail", "lPos", "lLen", "lSpeedNow" and
		 * "lSpeedAvg" rather than constants, so receivers must read these exact names.
		 */
		@Override
		public void onStep_FileUpload(String strCbTag, final long lVideoId, final boolean bUploaded, final boolean bFail, final  JSONObject retJson,
											   final long lPos, final long lLen, final long lSpeedNow, final long lSpeedAvg) {
			mRuntimeManager.postMain_Runnable(new Runnable() {
				@Override
				public void run() {
					try{
						Intent intentB = new Intent(BC_ACTION_VideoUpload);
						intentB.putExtra(EXT_VIDID_LOCAL	    		, lVideoId);
						intentB.putExtra(EXT_VIDUP_UpFile			    , bUploaded);
						intentB.putExtra("bFail", bFail);
						if(retJson != null){ intentB.putExtra(EXT_RET_JSON, retJson.toString());	}
						intentB.putExtra("lPos", lPos);
						intentB.putExtra("lLen", lLen);
						intentB.putExtra("lSpeedNow", lSpeedNow);
						intentB.putExtra("lSpeedAvg", lSpeedAvg);

						mRuntimeManager.getContext().sendBroadcast(intentB);
					}
					catch(Exception e){
						Log.e(TAG, "on video file upload", e);
					}
				}
			});
		}

		/**
		 * Not posted to the main thread. From here until onThreadEnd, the task counts against the
		 * slot limit.
		 */
		@Override
		public void onThreadBegin(String strCbTag, long lVideoId, Task_UpVideo upVideo) {
			synchronized(gList_VidUp_running){
				gList_VidUp_running.add(upVideo);
			}
		}

		/**
		 * Frees the slot, then schedules onStartCommand_impl_VidUp on the main thread so the next
		 * waiting id can start. The removal comes first so the size check there sees the freed
		 * slot.
		 */
		@Override
		public void onThreadEnd(String strCbTag, long lVideoId, Task_UpVideo threadRun) {
			synchronized(gList_VidUp_running){
				gList_VidUp_running.remove(threadRun);
			}

			mRuntimeManager.postMain_Runnable(new Runnable() {
				@Override
				public void run() {
					onStartCommand_impl_VidUp();
				}
			});
		}
	}
}
