/*
 * Holds one row of the per-thread range table: the owning download and thread ids, base and real
 * URLs, the local file, and start and end byte positions. Rows come from the Cursor constructor
 * and are deleted by thread id through DownloadManager.deleteThreadInfos.
 */
package com.velnerix.youplay.download.bean;

import android.database.Cursor;

import com.velnerix.youplay.download.database.Downloads;

import java.io.File;

/**
 * 下载线程类，用于实现断点续传功能的数据存储，用于保存当前下载任务分配的下载范围
 */
public final class DownloadThreadInfo extends DownloadBaseInfo {
    public String threadId;
    public String downloadId;
    public String baseUrl;
    public String realUrl;
    public File localFile;
    public long startPos;
    public long endPos;

    public DownloadThreadInfo() {

    }

    /**
     * localFile is built from the stored path column; startPos and endPos are read straight from
     * the cursor instead of through the inherited helpers used for the other columns.
     */
    public DownloadThreadInfo(Cursor cursor) {
        this.id = getInt(cursor, Downloads._ID);
        this.threadId = getString(cursor, Downloads.COLUMN_TB_THREAD_ID);
        this.downloadId = getString(cursor, Downloads.COLUMN_TB_DOWNLOAD_ID);
        this.localFile = new File(getString(cursor, Downloads.COLUMN_TB_THREAD_FILE_PATH));
        this.realUrl = getString(cursor, Downloads.COLUMN_TB_THREAD_URL_REAL);
        this.baseUrl = getString(cursor, Downloads.COLUMN_TB_THREAD_URL_BASE);
        this.startPos = cursor.getLong(cursor.getColumnIndex(Downloads.COLUMN_TB_THREAD_START));
        this.endPos = cursor.getLong(cursor.getColumnIndex(Downloads.COLUMN_TB_THREAD_END));
    }

    @Override
    public String toString() {
        // Same layout as DownloadTaskInfo.toString; localFile is printed under the label filePath
        // in File's string form, or empty when null.
        StringBuffer toString = new StringBuffer();
        toString.append("[");
        toString.append("id").append(":").append(id).append("\r\n");
        toString.append("threadId").append(":").append(null == threadId ? "" : threadId).append("\r\n");
        toString.append("baseUrl").append(":").append(null == baseUrl ? "" : baseUrl).append("\r\n");
        toString.append("realUrl").append(":").append(null == realUrl ? "" : realUrl).append("\r\n");
        toString.append("downloadId").append(":").append(null == downloadId ? "" : downloadId).append("\r\n");
        toString.append("filePath").append(":").append(null == localFile ? "" : localFile).append("\r\n");
        toString.append("startPos").append(":").append(startPos).append("\r\n");
        toString.append("endPos").append(":").append(endPos);
        toString.append("]");
        return toString.toString();
    }
}
