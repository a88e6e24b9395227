/*
 * Uploads one recorded video to a server in three stages that run in order on the calling thread:
 * obtain a remote video id, upload the cover image, then upload the video file. Each stage runs
 * only if the one before it succeeded and no abort was requested. A stage is skipped when the
 * stored record already holds its remote result. After each stage the record is saved, and the
 * optional callback gets a step or failure report. abortUpload may be called from another thread;
 * it sets a volatile flag and stops the file upload that is in progress.
 */
package com.velnerix.lfupload.upload;

import android.util.Log;

import com.velnerix.lfupload.VideoFilesManager;
import com.velnerix.lfupload.pojo.SRVideo;
import com.velnerix.lfupload.pojo.SRVideoStatus;
import com.velnerix.lfupload.upload.file.Task_UpFile_Large;
import com.velnerix.lfupload.upload.file.Task_UpFile_Small;
import com.velnerix.network.OkParams;
import com.velnerix.net.UtilHttpSec;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Task_UpVideo implements  Runnable {

    public static final String TAG = "UpVideo";

    /**
     * Equals 1024 × 1024 bytes.
     */
    public static final long LONG_LARGEFILE_SIZEMIN = 1048576;

    public final long mArg_VideoId;
    protected final String mArg_UrlPref;
    protected final VideoFilesManager.CB_VideoUpload mArg_CBVideoUpload;
    protected final SRVideo mArg_SRVideo;

    /**
     * Volatile because abortUpload may run on a different thread from run; each stage checks it
     * before starting.
     */
    protected volatile boolean mFlag_Abort = false;
    protected long mProg_BytesSent = 0;
    protected long mProg_BytesAll = 0;

    protected boolean mStat_ReqKey = false;
    protected JSONObject mObj_ReqKey = null;

    protected boolean mStat_UpCover = false;
    protected JSONObject mObj_UpCover = null;

    protected boolean mStat_UpFile = false;
    protected JSONObject mObj_UpFile = null;

    /**
     * Published before the large upload starts, so abortUpload on another thread can reach the
     * running file task.
     */
    protected volatile Task_UpFile mTaskUpFile = null;

    protected String mStr_VideoId = "";
    protected String mStr_ThumbNail = "";
    protected String mArg_CbTag = "VideoUpload";
    /**
     * Zero means no error. A stage fills in its own code only while this is still zero, so an
     * earlier abort or a code set by the upload callback is kept.
     */
    protected int mStat_ErrCode = 0;
    protected String mStat_ErrStr = "";

    public Task_UpVideo( String urlPref,   SRVideo srVideo, VideoFilesManager.CB_VideoUpload cbUpload) {
        mArg_VideoId = (srVideo != null) ? srVideo._id : 0 ;
        mArg_UrlPref = urlPref;
        mArg_CBVideoUpload = cbUpload;
        mArg_SRVideo = srVideo;
    }


    /**
     * The caller must pass an array of at least two elements. While the total is still unknown
     * (0), 100 is reported as the denominator, so the ratio reads as 0/100 rather than dividing by
     * zero.
     */
    public void getProgress(long[] pretValues) {
        if (pretValues != null) {
            pretValues[0] = mProg_BytesSent;
            pretValues[1] = (mProg_BytesAll > 0) ? mProg_BytesAll : 100;
        }
    }

    public void abortUpload() {
        // The flag is set before the task is read, so an upload that has not yet published
        // mTaskUpFile still sees the abort at its next check.
        mFlag_Abort = true;
        // The volatile field is read once into a local, so the null check and the call use the
        // same task.
        Task_UpFile taskUpFile = mTaskUpFile;
        if (taskUpFile != null )
            taskUpFile.abortUpload();
        try {
            // Marks the record as cancelled and saves it; any exception from the save is swallowed
            // so the abort itself cannot fail.
            mArg_SRVideo.status = mArg_SRVideo.status | SRVideoStatus.Upload_Cancel;       // 取消的设置为失败
            mArg_SRVideo.update();
        }
        catch (Exception e) {
        }

        Log.e(TAG, "video(local_id=" + mArg_VideoId + ", id=" + mStr_VideoId + ", status=0x" + Integer.toString(mArg_SRVideo.status, 16) + ") upload abort!");
    }


    /**
     * Wraps the stages in begin and end callbacks; because _run_impl catches every Exception,
     * onThreadEnd still fires after a failed stage.
     */
    @Override
    public void run() {
        if (mArg_CBVideoUpload != null )
            mArg_CBVideoUpload.onThreadBegin(mArg_CbTag, mArg_VideoId, this);
        _run_impl();
        if (mArg_CBVideoUpload != null )
            mArg_CBVideoUpload.onThreadEnd(mArg_CbTag, mArg_VideoId, this);
    }

    protected void _run_impl() {

        try {
            // Collects record changes from either branch so the record is saved once.
            boolean bUpDBrec = false;
            if (mFlag_Abort) {
                mStat_ErrCode = VideoFilesManager.ERRC_FMAN_USERABORT;
            }
            else if (Task_UpVideo.isValid_RemoteId(mArg_SRVideo.remoteVideoId)) {
                mStr_VideoId = mArg_SRVideo.remoteVideoId;
                mStat_ReqKey = true;

                Log.w(TAG, "video upload, reuse id=" + mStr_VideoId + " for local video(" + mArg_VideoId + ")");

                // A restarted upload clears the cancel bit that abortUpload may have set earlier.
                mArg_SRVideo.status = mArg_SRVideo.status & ~SRVideoStatus.Upload_Cancel;       // 重置失败标记
                bUpDBrec = true;
            }
            else {
                mStat_ReqKey = _step_reqkey();
                if (mStat_ReqKey) {
                    mArg_SRVideo.status = mArg_SRVideo.status & ~SRVideoStatus.Upload_Cancel;       // 重置失败标记
                    mArg_SRVideo.remoteVideoId = mStr_VideoId;
                    // Safe to read strictly here: _step_reqkey only reports success after seeing a
                    // data object. If share_url is absent, getString throws, and the outer catch
                    // ends the run without saving the record or calling back.
                    JSONObject joData = mObj_ReqKey.getJSONObject("data");
                    mArg_SRVideo.share_url = joData.getString("share_url");
                    mArg_SRVideo.uploadKeyTime = new Date();
                    bUpDBrec = true;
                }
            }
            if (bUpDBrec)
                mArg_SRVideo.update();

            // Example: after an abort the code stays USERABORT; if the step merely returned false
            // with code 0, it becomes UPVID_REQUEST.
            if (mStat_ErrCode == 0 && mStat_ReqKey == false)
                mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPVID_REQUEST;
            if (mArg_CBVideoUpload != null) {
                if (mStat_ErrCode != 0)
                    mArg_CBVideoUpload.onFail(mArg_CbTag, mArg_VideoId, mStat_ErrCode, mStat_ErrStr, mObj_ReqKey);
                else
                    mArg_CBVideoUpload.onStep_KeyReq(mArg_CbTag, mArg_VideoId, mStat_ReqKey, mObj_ReqKey);
            }
            if (!mStat_ReqKey) {
                Log.e(TAG, "video upload request ERR: id=" + mStr_VideoId + ", errCode=0x" + Integer.toString(mStat_ErrCode, 16));
            }
            else {
                // 上传预览图
                if (mFlag_Abort) {
                    mStat_ErrCode = VideoFilesManager.ERRC_FMAN_USERABORT;
                }
                else if (Task_UpVideo.isValid_RemoteCover(mArg_SRVideo.remoteVideoThumbnail)) {
                    mStr_ThumbNail = mArg_SRVideo.remoteVideoThumbnail;
                    mStat_UpCover = true;
                    Log.w(TAG, "video upload, reuse cover=" + mStr_ThumbNail + " for local video(" + mArg_VideoId + ")");
                }
                else {
                    mStat_UpCover = _step_up_cover();
                    if (mStat_UpCover) {
                        mArg_SRVideo.remoteVideoThumbnail = mStr_ThumbNail;
                        mArg_SRVideo.update();
                    }
                }
                if (mStat_ErrCode == 0 && mStat_UpCover == false)
                    mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPVID_COVER;
                if (mArg_CBVideoUpload != null) {
                    if (mStat_ErrCode != 0)
                        mArg_CBVideoUpload.onFail(mArg_CbTag, mArg_VideoId, mStat_ErrCode, mStat_ErrStr, mObj_UpCover);
                    else
                        mArg_CBVideoUpload.onStep_CoverUpload(mArg_CbTag, mArg_VideoId, mStat_UpCover, mObj_UpCover);
                }

                if (!mStat_UpCover) {
                    Log.e(TAG, "video upload cover ERR: id=" + mStr_VideoId + ", errCode=0x" + Integer.toString(mStat_ErrCode, 16));
                }
                else {
                    // 上传视频内容
                    if (mFlag_Abort)
                        mStat_ErrCode = VideoFilesManager.ERRC_FMAN_USERABORT;
                    else {
                        mStat_UpFile = _step_up_file();
                    }
                    if (mStat_ErrCode == 0 && mStat_UpFile == false)
                        mStat_ErrCode = VideoFilesManager.ERRC_FMAN_UPVID_FILE;
                    if (mArg_CBVideoUpload != null) {
                        if (mStat_ErrCode != 0)
                            mArg_CBVideoUpload.onFail(mArg_CbTag, mArg_VideoId, mStat_ErrCode, mStat_ErrStr, mObj_UpFile);
                        else
                            mArg_CBVideoUpload.onStep_FileUpload(mArg_CbTag, mArg_VideoId, mStat_UpFile, !mStat_UpFile, mObj_UpFile, 0, -1, 0, 0);
                    }

                    if (!mStat_UpFile) {
                        Log.e(TAG, "video upload content ERR: id=" + mStr_VideoId + ", errCode=0x" + Integer.toString(mStat_ErrCode, 16));
                    }
                    else if (VideoFilesManager.logNet)
                        Log.i(TAG, "video upload(id=" + mStr_VideoId + ") finish.");
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "video upload(id=" + mStr_VideoId + ") exception!", e);
        }
    }



    // =========================================================================================== step01: RequestKey

    private boolean _step_reqkey() {
        // The request succeeds only if a non-empty video_id is parsed from the reply.
        boolean bReqKey = false;
        try {
            Map<String, String> mapParas = new HashMap<String, String>();
            mapParas.put("ut", VideoFilesManager.getInstance().ut);
            mapParas.put("title", mArg_SRVideo.description);
            mapParas.put("game_id", mArg_SRVideo.game_id);
            mapParas.put("duration", "" + mArg_SRVideo.duration);
            // Sends the resolution as width, the multiplication sign, then height, for example
            // 1280×720.
            mapParas.put("ratio", mArg_SRVideo.width + "×" + mArg_SRVideo.height);

            // The map returned by fixPostParams replaces the original before it is copied into
            // OkParams.
            mapParas = UtilHttpSec.fixPostParams(mapParas, null);
            OkParams params = new OkParams();
            for( String strName : mapParas.keySet() ) {
                String strVal = mapParas.get(strName);
                params.put(strName,  strVal);
            }
            // A thrown exception leaves mObj_ReqKey null, so the result is false.
            mObj_ReqKey = Task_UpFile.http_post(mArg_UrlPref, "/videos/new-video", params);
        }
        catch(Exception e) {
            mObj_ReqKey = null;
            Log.e(TAG, "request video upload key(id=" + mArg_VideoId + ")", e);
        }
        if (mObj_ReqKey != null)
        {
            try
            {
                int iRetStat = mObj_ReqKey.optInt("status", -1);
                int iResTime = mObj_ReqKey.optInt("time", -1);
                String strErrMsg = mObj_ReqKey.optString("errmsg", "");
                JSONObject joData = mObj_ReqKey.optJSONObject("data");
                // A reply counts as accepted only when status is 0 and a data object is present;
                // otherwise errmsg is kept for the onFail report.
                if (iRetStat == 0 && joData != null) {
                    mStr_VideoId = joData.optString("video_id", "");
                    if (VideoFilesManager.logNet)
                        Log.i(TAG, "new video request got: video_id=" + mStr_VideoId + ", time=" + iResTime);
                }
                else {
                    mStat_ErrStr = strErrMsg;
                    Log.e(TAG, "new video request failed: status=" + iRetStat + ", time=" + iResTime + ", errmsg=" + strErrMsg);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "parse video upload key response(id=" + mArg_VideoId + ")", e);
            }

            // mStr_VideoId starts empty, so a parse failure or a rejected reply gives false.
            bReqKey = ! mStr_VideoId.isEmpty();
        }

        return bReqKey;
    }

    // =========================================================================================== step02: 上传视频缩略图

    private boolean _step_up_cover() {
        try {
            // The thumbnail path is resolved through the manager's app data path.
            File fCover = new File( VideoFilesManager.getInstance().getAppDataPath(mArg_SRVideo.getThumbnail()) );
            Task_UpFile taskUpThumb = new Task_UpFile_Small(mArg_UrlPref, "videos.cover", mStr_VideoId, fCover, null);
            // Runs synchronously on this thread, so the reply is ready when run returns.
            taskUpThumb.run();
            mObj_UpCover = taskUpThumb.getSrvResp();
        }
        catch(Exception e) {
            mObj_UpCover = null;
            Log.e(TAG, "upload video(id=" + mStr_VideoId + ") cover", e);
        }

        // Success needs a server reply and an error code that is still zero.
        return mObj_UpCover !=  null && mStat_ErrCode == 0;
    }

    // =========================================================================================== step03: 上传视频内容

    private boolean _step_up_file() {
        try {
            // The callback writes failures into mStat_ErrCode and mStat_ErrStr; that is how a
            // failure inside the upload task makes this step return false.
            Task_UpFile.CB_Upload cbUpload = new Task_UpFile.CB_Upload() {
                protected String mStr_LogPref = "upload video file(id=" + mStr_VideoId + ")";

                @Override
                public void onFail(int errCode, String errStr) {
                    Log.e(TAG, mStr_LogPref + " errCode=0x" + Integer.toString(errCode, 16) + ", errStr=" + errStr);
                    mStat_ErrCode = errCode;
                    mStat_ErrStr = errStr;
                }

                @Override
                public void onStep_begin(boolean bOk) {
                    Log.i(TAG, mStr_LogPref + " begin: " + bOk);
                }

                @Override
                public void onStep_inprogess(boolean bOk, long bytesSent, long bytesTotal, long byteSpeedNow, long byteSpeedAvg) {
                    Log.i(TAG, mStr_LogPref + " inprogress: " + bOk + ", " + bytesSent + "/" + bytesTotal + ", speed=" + byteSpeedNow + "/" + byteSpeedAvg);

                    // These fields are what getProgress reports; each progress event is also
                    // passed on to the outer callback with done and failed set to false.
                    mProg_BytesSent = bytesSent;
                    mProg_BytesAll= bytesTotal;
                    if (mArg_CBVideoUpload != null )
                        mArg_CBVideoUpload.onStep_FileUpload(mArg_CbTag, mArg_VideoId, false, false, mObj_UpFile, bytesSent, bytesTotal, byteSpeedNow, byteSpeedAvg);
                }

                @Override
                public void onStep_end(boolean bOk) {
                    Log.i(TAG, mStr_LogPref + " end: " + bOk);
                }
            };

            File fContent = new File(VideoFilesManager.getInstance().getAppDataPath(mArg_SRVideo.getPath()) );

            String strName = fContent.getName();
            int iDotSep = strName.lastIndexOf('.');
            // The upload gets the lowercased file extension, for example clip.MOV gives mov; a
            // name without a dot defaults to mp4.
            String strExt = (iDotSep < 0) ? "mp4" : strName.substring(iDotSep + 1).toLowerCase();

            Task_UpFile_Large taskUpLarge = new Task_UpFile_Large(mArg_UrlPref, "videos.url", mStr_VideoId, strExt, fContent, cbUpload);
            mTaskUpFile = taskUpLarge;
            // Checked after publishing mTaskUpFile: an abort that arrived before publication saw
            // no task to stop, so it is caught here.
            if (mFlag_Abort)
                mStat_ErrCode = VideoFilesManager.ERRC_FMAN_USERABORT;
            else
                taskUpLarge.run();
            // Read even when the upload was skipped; getSrvResp is then the only source of the
            // reply.
            mObj_UpFile = taskUpLarge.getSrvResp();
        }
        catch(Exception e) {
            mObj_UpFile = null;
            Log.e(TAG, "upload video(id=" + mStr_VideoId + ") file", e);
        }

        // As with the cover, a reply alone is not enough; an error code set by the callback makes
        // the step fail.
        return mObj_UpFile !=  null && mStat_ErrCode == 0;
    }




    /**
     * Null, empty and the string "0" all count as no remote id.
     */
    public static boolean isValid_RemoteId(String strRemoteId) {
        return (strRemoteId != null)  &&  !strRemoteId.isEmpty()  &&  !strRemoteId.equals("0");
    }

    /**
     * Any non-empty string counts as an uploaded cover.
     */
    public static boolean isValid_RemoteCover(String strRemoteCover) {
        return (strRemoteCover != null)  &&  !strRemoteCover.isEmpty();
    }


}
