package com.velnerix.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velnerix.constant.Globals;
import com.velnerix.youplay.download.DownloadManager;
import com.velnerix.youplay.download.Request;
import com.velnerix.youplay.download.bean.DownloadTaskInfo;
import com.velnerix.youplay.download.util.FileUtils;

import java.io.File;

public class DownloadUtils {

    private DownloadUtils(){}

    /**
     * Forms the request {@link Request} based on specific values from {@link DownloadTaskInfo}
     *
     * @param info
     *         The Detailed information about the providing task information.
     * @return the new {@link Request}.
     */
    public static final Request getRequest(DownloadTaskInfo info) {
        Request req = new Request();
        req.rqDownloadId = info.dlDownloadId;
        req.rqTitle = info.dlTitle;
        req.rqDescription = info.dlDescription;
        req.rqUrl = info.dlUri;
        req.rqVersion = info.dlVersion;
        req.rqMiniType = DownloadManager.MIME_TYPE_APK;
        req.rqExtralValue1 = info.dlObligate_1;
        req.rqExtralValue2 = info.dlObligate_2;
        req.rqExtralValue3 = info.dlObligate_3;
        req.rqExtralValue4 = info.dlObligate_4;
        return req;
    }

    /**
     * Checks the {@link DownloadManager} for the task with the providing downloadId; if it is running, returns True;
     * otherwise, returns False.
     *
     * @param context
     *         The providing Context object use to construct the DownloadManager object.
     * @param downloadId
     *         The providing downloadId use to query whether the task is running or not.
     * @return True, if the task is running; otherwise, return false.
     */
    public static final boolean isDownloading(@NonNull Context context,
                                              @NonNull String downloadId) {
        DownloadTaskInfo taskInfo = DownloadManager.Default(context).queryDownloadTaskByDownloadId(downloadId);
        return taskInfo != null ? taskInfo.isRunning() : false;
    }

    // 游戏文件的路径
    private static final String getGameFilePath(Context context, String downloadId, String version) {
        DownloadTaskInfo info = null;
        if (!StringUtils.isEmpty(downloadId)) {
            info = DownloadManager.Default(context).queryDownloadTaskByDownloadId(downloadId);
        }

        String returnStr = null;
        if (info != null && info.isSuccess()) {
            returnStr = info.dlDestination;
        } else {
            String apkName = FileUtils.getFileNameFromMiniType(DownloadManager.MIME_TYPE_APK, downloadId, version);
            returnStr = Globals.GAMEAPK_PATH + apkName;
        }
        return returnStr;
    }

    // change the downloadFile name
    public static final void renameGameFileName(Context context, String downloadId, String fileName, String version) {
        String targetFileName = getGameFilePath(context, downloadId, version);
        new File(fileName).renameTo(new File(targetFileName));
        // 又创建一个空文件替代先前下载序号名的文件
        try {
            new File(fileName).createNewFile();
        } catch (Exception e) {
        }
    }

    // get the gameApkFile
    public static final File getGameAppFile(Context context, String gameId, String version) {
        return new File(getGameFilePath(context, gameId, version));
    }
}
