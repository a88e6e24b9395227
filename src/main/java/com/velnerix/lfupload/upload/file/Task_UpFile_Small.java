/*
 * Supplies the three steps that Task_UpFile.run drives, for a file sent in one request. Begin only
 * checks the file, content posts it with the session token, type and target id, and end has
 * nothing left to do.
 */
package com.velnerix.lfupload.upload.file;

import android.util.Log;

import com.velnerix.lfupload.VideoFilesManager;
import com.velnerix.lfupload.upload.Task_UpFile;
import com.velnerix.network.OkParams;

import java.io.File;

import org.json.JSONObject;

/**
 * Uploads a small file (a cover picture) in one multipart POST to /upload/upload-small-file.
 */
public class Task_UpFile_Small extends Task_UpFile {

    public static final String TAG = "Small";

    protected final File mArg_FileUp;

    public Task_UpFile_Small(String strUrlPref, String type, String targetId, File fileUpload, CB_Upload cbUpload) {
        super(strUrlPref, type, targetId, cbUpload);
        mArg_FileUp = fileUpload;
    }

    @Override
    protected boolean _run_UpBegin() {
        // A null, missing or directory path fails here, so unless aborted, run reports
        // ERRC_FMAN_UPFILE_BEGIN without any post.
        return mArg_FileUp != null && mArg_FileUp.isFile();
    }

    @Override
    protected boolean _run_UpContent() {
        try {
            OkParams fields = new OkParams();
            fields.put("ut", VideoFilesManager.getInstance().ut);
            fields.put("type", mArg_type);
            fields.put("target_id", mArg_TargetId);
            fields.put("file", mArg_FileUp);
            JSONObject retJson = http_post(mArg_UrlPref, "/upload/upload-small-file", fields);
            // A missing status reads as -1. A reply with status 0 but no data still fails, keeping
            // errmsg.
            if (retJson.optInt("status", -1) == 0 && retJson.optJSONObject("data") != null) {
                mObj_UpRet = retJson;
            } else {
                mStat_ErrStr = retJson.optString("errmsg", "");
            }
        } catch (Exception e) {
            // Leaves mObj_UpRet null, so run gives the content-step code unless aborted.
            Log.e(TAG, "upload small file(id=" + mArg_TargetId + ", type=" + mArg_type + ")", e);
        }
        return mObj_UpRet != null;
    }

    @Override
    protected boolean _run_UpEnd() {
        return true;
    }
}
