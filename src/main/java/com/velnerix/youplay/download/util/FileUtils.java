package com.velnerix.youplay.download.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.velnerix.youplay.download.DownloadManager;

import java.io.File;

/**
 * Where downloads are stored: a file is written as "name.tmp" in the storage directory and renamed
 * to "name" once complete.
 */
public class FileUtils {

    private static final String DOWNLOADING_SUFFIX = ".tmp";

    /**
     * The download directory (ending with "/") in the app's external files, or null when there is
     * no storage to write to.
     */
    public static String getStoragePath(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "download");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The file name of a download from its type: "downloadId_version" plus the type's extension.
     */
    public static String getFileNameFromMiniType(String miniType, String downloadId, String version) {
        String ext = "";
        if (DownloadManager.MIME_TYPE_APK.equals(miniType)) {
            ext = ".apk";
        } else if (DownloadManager.MIME_TYPE_VIDEO.equals(miniType)) {
            ext = ".mp4";
        } else if (DownloadManager.MIME_TYPE_AUDIO.equals(miniType)) {
            ext = ".mp3";
        }
        return TextUtils.isEmpty(version) ? downloadId + ext : downloadId + "_" + version + ext;
    }

    /**
     * The path the download is written to until it completes: the given file name, else the name
     * from the type, with the downloading suffix.
     */
    public static String getFilePathDownloading(Context context, String fileName, String miniType, String downloadId,
                                                String version, String uri) {
        String name = TextUtils.isEmpty(fileName) ? getFileNameFromMiniType(miniType, downloadId, version) : fileName;
        return getStoragePath(context) + name + DOWNLOADING_SUFFIX;
    }

    /**
     * Renames a completed download to its final name and returns the new path (the old one when the
     * rename fails).
     */
    public static String getFilePathAndRenameFinished(String downloadingPath) {
        if (downloadingPath == null || !downloadingPath.endsWith(DOWNLOADING_SUFFIX)) {
            return downloadingPath;
        }
        String finished = downloadingPath.substring(0, downloadingPath.length() - DOWNLOADING_SUFFIX.length());
        File target = new File(finished);
        target.delete();
        return new File(downloadingPath).renameTo(target) ? finished : downloadingPath;
    }

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes where downloads are stored.
     */
    public static long getSdcardAvailbleSize(Context context) {
        String path = getStoragePath(context);
        return path == null ? 0 : new File(path).getUsableSpace();
    }
}
