package com.velnerix.lfupload.upload;

import android.util.Log;

import com.velnerix.lfupload.VideoFilesManager;
import com.velnerix.network.OkParams;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file upload to the upload host in three steps: begin, content, end. Each step runs only if
 * the one before succeeded. A failed run reports its code through onFail and leaves no server
 * reply; a step that sets no code of its own gets the ERRC_FMAN_UPFILE code of the step, and an
 * aborted run gets ERRC_FMAN_USERABORT.
 */
public abstract class Task_UpFile implements Runnable {

    public static final String TAG = "UpFile";

    private static final OkHttpClient sHttpClient = new OkHttpClient();

    protected final String mArg_UrlPref;
    protected final String mArg_type;
    protected final String mArg_TargetId;
    protected final CB_Upload mArg_CbUpload;

    protected volatile boolean mFlag_Abort = false;
    protected int mStat_ErrCode = 0;
    protected String mStat_ErrStr = "";
    protected JSONObject mObj_UpRet = null;

    /**
     * The progress and the result of one file upload, called on the uploading thread.
     */
    public interface CB_Upload {
        void onFail(int errCode, String errStr);

        void onStep_begin(boolean bOk);

        void onStep_inprogess(boolean bOk, long bytesSent, long bytesTotal, long byteSpeedNow, long byteSpeedAvg);

        void onStep_end(boolean bOk);
    }

    protected Task_UpFile(String strUrlPref, String type, String targetId, CB_Upload cbUpload) {
        mArg_UrlPref = strUrlPref;
        mArg_type = type;
        mArg_TargetId = targetId;
        mArg_CbUpload = cbUpload;
    }

    protected abstract boolean _run_UpBegin();

    protected abstract boolean _run_UpContent();

    protected abstract boolean _run_UpEnd();

    @Override
    public void run() {
        boolean ok = !mFlag_Abort && _run_UpBegin();
        int errStep = VideoFilesManager.ERRC_FMAN_UPFILE_BEGIN;
        if (mArg_CbUpload != null) mArg_CbUpload.onStep_begin(ok);
        if (ok) {
            ok = !mFlag_Abort && _run_UpContent();
            errStep = VideoFilesManager.ERRC_FMAN_UPFILE_CONTENT;
        }
        if (ok) {
            ok = _run_UpEnd();
            errStep = VideoFilesManager.ERRC_FMAN_UPFILE_END;
            if (mArg_CbUpload != null) mArg_CbUpload.onStep_end(ok);
        }
        if (!ok) {
            if (mStat_ErrCode == 0) {
                mStat_ErrCode = mFlag_Abort ? VideoFilesManager.ERRC_FMAN_USERABORT : errStep;
            }
            mObj_UpRet = null;
            if (mArg_CbUpload != null) mArg_CbUpload.onFail(mStat_ErrCode, mStat_ErrStr);
        }
    }

    /**
     * The server's reply that completed the upload, or null.
     */
    public JSONObject getSrvResp() {
        return mObj_UpRet;
    }

    /**
     * Stops the upload; the running step ends at its next check.
     */
    public void abortUpload() {
        mFlag_Abort = true;
    }

    /**
     * Posts the params (a form, or multipart when they hold a file) to urlPref + path and returns
     * the JSON reply.
     */
    public static JSONObject http_post(String urlPref, String path, OkParams params) throws IOException, JSONException {
        Request request = new Request.Builder().url(urlPref + path).post(params.getRequestBody()).build();
        try (Response response = sHttpClient.newCall(request).execute()) {
            return _util_json_parse("POST " + path + " (" + response.code() + ")", response.body().string());
        }
    }

    protected static JSONObject _util_json_parse(String strLogPref, String content) throws JSONException {
        if (VideoFilesManager.logNet) {
            Log.i(TAG, strLogPref + " got: " + content);
        }
        return new JSONObject(content.trim());
    }

    protected void _util_sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
