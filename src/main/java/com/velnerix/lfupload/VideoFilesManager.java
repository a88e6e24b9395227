/*
 * Manages locally recorded videos and starts their uploads. getVideoLocal and removeVideo_loc read
 * or delete a video's database row, and removeVideo_loc also deletes its files under the app data
 * directory built by getAppDataPath. uploadVideo sends an intent to ServiceFilesMan through
 * RuntimeManager. uploadCancel and isVideoUploading read ServiceFilesMan's shared waiting and
 * running lists, locking each list in its own block. srvUtil_video_upload runs one Task_UpVideo
 * thread per call against STRURL_VideoApiPREF and passes it a CB_VideoUpload callback.
 */
package com.velnerix.lfupload;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.velnerix.lfupload.globals.LfupdateGlobals;
import com.velnerix.lfupload.manager.RuntimeManager;
import com.velnerix.lfupload.pojo.SRVideo;
import com.velnerix.lfupload.upload.Task_UpVideo;

import java.io.File;

import org.json.JSONObject;

public class VideoFilesManager {

	public static final String TAG = "FManVid";

	/** The upload host: a setting; the tests point it at the backend stand-in. */
	public static String STRURL_VideoApiPREF = "http://api.upload-service.example/";

	/**
	 * Computed once, when the class loads, from the external storage root; srvUtil_video_upload
	 * looks for fman/logNet beneath this directory.
	 */
	public static final String mStr_SdkDir_sdcard = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/playsdk/sdk";

	public static final boolean USE_FILEMAN_SERVICE = true;

	public static final int NUM_VIDUP_THREADS = 2;

	public static final boolean WITH_VIDSHARE_THUMBBMP = false;

	public static enum UpChoice {
		UP_AUTO, UP_SMALL, UP_LARGE
	}

	public static final UpChoice USE_VIDEOUP_CHOICE = UpChoice.UP_LARGE;

	/**
	 * Reset on every srvUtil_video_upload call: true only when the fman/logNet file exists, and
	 * left as it was if that check throws.
	 */
	public static boolean logNet = true;

	/**
	 * Error codes are offsets from this base: the 0x0100 block holds video request, file and cover
	 * steps, the 0x0200 block file upload, and 0x0221 to 0x0225 large upload; e.g.
	 * ERRC_FMAN_UPFILE_CONTENT = 0x00110000 + 0x0200 + 2 = 0x00110202.
	 */
	public static final int ERRC_FMAN_OFF = 0x00110000;
	public static final int ERRC_FMAN_USERABORT = ERRC_FMAN_OFF + 0x0001;

	public static final int ERRC_FMAN_UPFILE_OFF = ERRC_FMAN_OFF + 0x0200;
	public static final int ERRC_FMAN_UPFILE_BEGIN = ERRC_FMAN_UPFILE_OFF + 1;
	public static final int ERRC_FMAN_UPFILE_CONTENT = ERRC_FMAN_UPFILE_OFF + 2;
	public static final int ERRC_FMAN_UPFILE_END = ERRC_FMAN_UPFILE_OFF + 3;

	public static final int ERRC_FMAN_UPVID_OFF = ERRC_FMAN_OFF + 0x0100;
	public static final int ERRC_FMAN_UPVID_REQUEST = ERRC_FMAN_UPVID_OFF + 1;
	/**
	 * FILE is +3 and COVER is +2, so these values do not follow the order of declaration.
	 */
	public static final int ERRC_FMAN_UPVID_FILE = ERRC_FMAN_UPVID_OFF + 3;
	public static final int ERRC_FMAN_UPVID_COVER = ERRC_FMAN_UPVID_OFF + 2;

	public static final int ERRC_FMAN_UPLARGE_REQKEY_RESP = ERRC_FMAN_OFF + 0x0221;
	public static final int ERRC_FMAN_UPLARGE_FILERETRY_EXC = ERRC_FMAN_OFF + 0x0222;
	public static final int ERRC_FMAN_UPLARGE_PARTRETRY_EXC = ERRC_FMAN_OFF + 0x0223;
	public static final int ERRC_FMAN_UPLARGE_NOFINISH = ERRC_FMAN_OFF + 0x0224;
	public static final int ERRC_FMAN_UPLARGE_ENV_ERR = ERRC_FMAN_OFF + 0x0225;

	public String ut;

	/**
	 * Middle path segment used by getAppDataPath; it stays "playsdk" until init replaces it.
	 */
	private String DataBaseDir="playsdk";
	private String packageName="com.velnerix.anchor";

	private static VideoFilesManager sVideoFilesManager = null;

	/**
	 * Creates the one instance on the first call, and the private constructor makes this the only
	 * way to get one.
	 */
	public static VideoFilesManager getInstance() {
		if (sVideoFilesManager == null) {
			sVideoFilesManager = new VideoFilesManager();
		}

		return sVideoFilesManager;
	}

	public void init(String ut, String dataBaseDir) {
		this.ut = ut;
		this.DataBaseDir = dataBaseDir;
	}

	private VideoFilesManager() {

	}

	public static String checkEnv_FileUpload() {
		return null;
	}

	/*********************** 视频相关的业务接口函数 *********************************/

	public SRVideo getVideoLocal(long lVidId) {
		SRVideo video = null;

		// Id 0 counts as no video and returns null without a lookup or a log line.
		if (lVidId == 0)
			return null;
		video = new SRVideo();
		// loadByPrimaryKey fills this new object in place; a false return means no row was loaded,
		// and that is logged as an error.
		if (!video.loadByPrimaryKey(lVidId)) {
			Log.e(TAG, "failed to load video from db, videoId: " + lVidId);
			return null;
		}

		return video;
	}

	/**
	 * @param lVidId
	 * @return
	 *         <p>
	 *         与“getVideoLocal”不同，此函数不报错
	 */
	public boolean removeVideo_loc(long lVidId) {
		boolean bRet = false;
		SRVideo ovVideo;

		// Unlike getVideoLocal, a zero id or a missing row returns false without logging.
		if (lVidId == 0)
			return false;

		try {
			ovVideo = new SRVideo();
			// The database row is deleted first and the video and thumbnail files after it; both
			// stored paths are treated as relative to the app data directory.
			if (ovVideo.loadByPrimaryKey(lVidId)) {
				// ? 是否要先转移到废弃目录，再下载完成后删除
				ovVideo.delete();

				// 删除本地文件
				removeAppDataFile(ovVideo.getPath());
				// A null thumbnail is formatted by getAppDataPath as the text "null", so the file
				// looked for is named null.
				removeAppDataFile(ovVideo.getThumbnail());

				// 如果为最近录制视频，则清除记录
				if (LfupdateGlobals.lastRecVideoId != null
						&& LfupdateGlobals.lastRecVideoId
								.equals(ovVideo._id))
					LfupdateGlobals.lastRecVideoId = null;
				bRet = true;
			}
		} catch (Exception e) {

			// Any exception leaves bRet false, even one thrown after the row was already deleted,
			// so false does not prove that nothing was removed.
			e.printStackTrace();
			Log.e(TAG, "removeVideo_loc", e);
		}

		return bRet;
	}

	public boolean uploadVideo(long lVidId) {
		boolean bRet = false;

		try {
			// RuntimeManager.startService copies this action and the local id extra into an
			// explicit intent for ServiceFilesMan.
			Intent i = new Intent(ServiceFilesMan.ACTION_VideoUpload);
			i.putExtra(ServiceFilesMan.EXT_VIDID_LOCAL, lVidId);

			// getInstance returns null until RuntimeManager.initContext has run; the exception
			// that follows is caught and the method returns false.
			RuntimeManager rm = RuntimeManager.getInstance();
			rm.startService(
					com.velnerix.lfupload.ServiceFilesMan.class.getName(), i);

			// True only means the start request was made, because startService logs its own
			// failures and does not pass them on.
			bRet = true;
		} catch (Exception e) {
			Log.e(TAG, "uploadVideo", e);
		}

		return bRet;
	}

	/**
	 * 取消视频上传。该操作有延迟。
	 * <p>
	 * 失败代表视频在上传过程中已经确定了结果。
	 * 
	 * @param lVidId
	 * @return 成功取消返回true, lVidId不合法、当前视频无上传任务、无法取消上传返回false。
	 */
	public boolean uploadCancel(long lVidId) {
		boolean bRet = false;

		// Ids of zero or below are rejected before either list is locked.
		if (lVidId <= 0)
			return false;

		synchronized (ServiceFilesMan.gList_VidUp_wait) {
			// A waiting entry is simply dropped from the queue, so it counts as cancelled at once.
			bRet = ServiceFilesMan.gList_VidUp_wait.remove(lVidId);
		}
		if (bRet) {
			// 将等待队列上的任务，取消成功
			return true;
		}

		// 尝试取消正在执行的任务。
		synchronized (ServiceFilesMan.gList_VidUp_running) {
			// Otherwise the running list is scanned from the end; the first task with this id gets
			// abortUpload, the scan stops and true is returned.
			for (int ind = ServiceFilesMan.gList_VidUp_running.size() - 1; ind >= 0; ind--) {
				Task_UpVideo vidup = ServiceFilesMan.gList_VidUp_running.get(ind);
				if (vidup.mArg_VideoId == lVidId) {
					bRet = true;
					vidup.abortUpload();
					break;
				}
			}
		}

		return bRet;
	}

	/**
	 * 查询视频是否处于上传中，以及获取上传中的进度。
	 * 
	 * @param videoId
	 * @param progress
	 *            - 返回的上传进度。它是长度为2的long数组
	 *            <li>[0] - 当前上传的进度
	 *            <li>[1] - 进度基数
	 * @return
	 */
	public boolean isVideoUploading(Long videoId, long[] progress) {
		boolean bRet = false;

		// Running tasks are checked first so a live task can fill in its own progress; the waiting
		// list is searched only when no running task matches.
		synchronized (ServiceFilesMan.gList_VidUp_running) {
			for (int ind = ServiceFilesMan.gList_VidUp_running.size() - 1; ind >= 0; ind--) {
				Task_UpVideo vidup = ServiceFilesMan.gList_VidUp_running.get(ind);
				if (vidup.mArg_VideoId == videoId) {
					if (progress != null)
						vidup.getProgress(progress);
					bRet = true;
					break;
				}
			}
		}

		if (!bRet) {
			synchronized (ServiceFilesMan.gList_VidUp_wait) {
				if (ServiceFilesMan.gList_VidUp_wait.indexOf(videoId) >= 0) {
					bRet = true;

					// 视频等待中，进度为 0
					if (progress != null) {
						// A queued video reports 0 out of a base of 100, which is 0%; progress
						// needs at least two slots.
						progress[0] = 0;
						progress[1] = 100;
					}
				}
			}
		}

		return bRet;
	}

	protected boolean srvUtil_video_upload(SRVideo video, CB_VideoUpload cb) {
		boolean bRet = false;

		try {
			// log
			try {
				// The marker file is read again on every call, so creating or deleting fman/logNet
				// switches logNet for later uploads; any exception from the check is ignored.
				logNet = (new File(mStr_SdkDir_sdcard + "/fman/logNet"))
						.exists();
			} catch (Exception e) {
			}

			// Each call starts a separate thread with cb handed to the task; true only says the
			// thread was started, not that the upload worked.
			Task_UpVideo vidup = new Task_UpVideo(STRURL_VideoApiPREF,
					video, cb);
			new Thread(vidup).start();

			bRet = true;
		} catch (Exception e) {
			Log.e(TAG, "srvUtil_video_upload", e);
		}

		return bRet;
	}

	/**
	 * 获得应用的数据目录（sdcard）下的文件路径
	 * 
	 * @param subPath
	 *            数据目录中的子路径，例如；file.png
	 * @return 文件的完整路径
	 */
	public String getAppDataPath(String subPath) {
		// With storage /storage/emulated/0, DataBaseDir "playsdk" and subPath "a.mp4", this gives
		// /storage/emulated/0/playsdk/com.velnerix.anchor/a.mp4. init never changes packageName.
		return String.format("%s/%s/%s/%s",
				Environment.getExternalStorageDirectory(), DataBaseDir,
				packageName, subPath);
	}

	/**
	 * 删除应用的数据目录（sdcard）下的文件
	 * 
	 * @param subPath
	 */
	public void removeAppDataFile(String subPath) {
		String filePath;

		// subPath goes through getAppDataPath, so it must be relative to the app data directory.
		filePath = getAppDataPath(subPath);

		File f = new File(filePath);
		// A missing file is skipped, and the result of delete is ignored, so a failed deletion is
		// not reported.
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * CB_VideoUpload
	 * <p>
	 * 视频上传的回调函数
	 */
	public static interface CB_VideoUpload {
		/**
		 * 视频上传线程开启
		 */
		public void onThreadBegin(String strToken, long localVideoId,
				Task_UpVideo task);

		/**
		 * 视频上传线程结束
		 */
		public void onThreadEnd(String strToken, long localVideoId,
				Task_UpVideo task);

		/**
		 * 当前步骤： 获得上传key/token
		 * 
		 * @param ok
		 *            - 是否成功获得key
		 * @param jobjGot
		 *            - 返回的数据
		 */
		public void onStep_KeyReq(String strToken, long localVideoId,
				boolean ok, JSONObject jobjGot);

		/**
		 * 当前步骤： 上传视频文件
		 * 
		 * @param ok
		 *            - 是否上传成功
		 * @param failed
		 *            - 是否上传失败
		 * @param jobjGot
		 *            - 返回
		 * @param size_done
		 *            - 已经上传的字节数（0 表示即将上传）
		 * @param size_total
		 *            - 全部文件的大小
		 * @param speedNow
		 *            - 当前上传速度
		 * @param speedAvg
		 *            - 平均上传速度
		 */
		public void onStep_FileUpload(String strToken, long localVideoId,
				boolean ok, boolean failed, JSONObject jobjGot,
				long size_done, long size_total, long speedNow,
				long speedAvg);

		/**
		 * 当前步骤： 上传视频封面
		 * 
		 * @param ok
		 *            - 是否上传成功
		 * @param jobjGot
		 *            - 返回
		 */
		public void onStep_CoverUpload(String strToken, long localVideoId,
				boolean ok, JSONObject jobjGot);

		/**
		 * 视频上传失败
		 * 
		 * @param err_c
		 * @param err_msg
		 * @param jobjGot
		 */
		public void onFail(String strToken, long localVideoId, int err_c,
				String err_msg, JSONObject jobjGot);
	}
}
