/*
 * Holds one download record as public fields that mirror the download table's columns, filled from
 * a Cursor row or set one by one after the empty constructor. The status is kept as text, and each
 * status check compares it with the decimal string of a Downloads constant. toString renders every
 * field for logging.
 */
package com.velnerix.youplay.download.bean;

import android.database.Cursor;

import com.velnerix.youplay.download.database.Downloads;

/**
 * @desc 下载数据实体类 <br>
 *       与数据库表中字段相对应
 */
public final class DownloadTaskInfo extends DownloadBaseInfo {

    /**
     * 下载任务的唯一标识(非主键)
     */
    public String dlDownloadId;

    /**
     * 下载地址
     */
    public String dlUri;

    /**
     * 文件类型
     */
    public String dlMimetype;

    /**
     * 文件下载到本地的路径
     */
    public String dlDestination;

    /**
     * 下载状态
     */
    public String dlStatus;

    /**
     * 下载提示(预留)
     */
    public String dlHint;

    /**
     * 下载总长度B
     */
    public long dlTotalBytes;

    /**
     * 当前进度
     */
    public long dlCurrentBytes;

    /**
     * 标题
     */
    public String dlTitle;

    /**
     * 描述
     */
    public String dlDescription;

    /**
     * 最后修改时间
     */
    public long dlLastmod;

    /**
     * cookie_data
     */
    public String dlCookiedata;

    /**
     * 用户代理
     */
    public String dlUseragent;

    /**
     * 文件路径
     */
    public String dlData;

    /**
     * 创建时间
     */
    public long dlCreateTime;

    /**
     * 版本号(预留)
     */
    public String dlVersion;


    /**
     * 预留字段
     */
    public String dlObligate_1;
    /**
     * Reserved columns 2 to 5, filled from their matching columns like dlObligate_1.
     */
    public String dlObligate_2;
    public String dlObligate_3;
    public String dlObligate_4;
    public String dlObligate_5;


    /**
     * 自动下载,默认false
     */
    public boolean isAutoDownload = false;


    /**
     * Constructor
     *
     * @param cursor the cursor over a download database record positioned at the row to read
     *               from.
     */
    public DownloadTaskInfo(Cursor cursor) {
        // Reads only the current row; the cursor is neither moved nor closed here. id is the
        // inherited field, and each value is looked up by column name through the inherited
        // getInt, getString and getLong helpers. isAutoDownload is not read and stays false.
        this.id = getInt(cursor, Downloads._ID);
        this.dlUri = getString(cursor, Downloads.COLUMN_URI);
        this.dlCookiedata = getString(cursor, Downloads.COLUMN_COOKIE_DATA);
        this.dlCurrentBytes = getLong(cursor, Downloads.COLUMN_CURRENT_BYTES);
        this.dlTotalBytes = getLong(cursor, Downloads.COLUMN_TOTAL_BYTES);
        this.dlTitle = getString(cursor, Downloads.COLUMN_TITLE);
        // Status comes in through getString, which is why every status check compares strings
        // rather than ints.
        this.dlStatus = getString(cursor, Downloads.COLUMN_STATUS);
        this.dlData = getString(cursor, Downloads._DATA);
        this.dlDescription = getString(cursor, Downloads.COLUMN_DESCRIPTION);
        // dlDownloadId is the key used by DownloadManager and Validator, separate from the row id
        // above.
        this.dlDownloadId = getString(cursor, Downloads.COLUMN_DOWNLOAD_ID);
        this.dlDestination = getString(cursor, Downloads.COLUMN_DESTINATION);
        this.dlHint = getString(cursor, Downloads.COLUMN_FILE_NAME_HINT);
        this.dlLastmod = getLong(cursor, Downloads.COLUMN_LAST_MODIFICATION);
        this.dlMimetype = getString(cursor, Downloads.COLUMN_MIME_TYPE);
        this.dlUseragent = getString(cursor, Downloads.COLUMN_USER_AGENT);
        this.dlCreateTime = getLong(cursor, Downloads.COLUMN_CREATE_TIME);

        // Version and the five reserved columns are copied as text with no parsing.
        this.dlVersion = getString(cursor, Downloads.COLUMN_VERSION);
        this.dlObligate_1 = getString(cursor, Downloads.COLUMN_OBLIGATE_1);
        this.dlObligate_2 = getString(cursor, Downloads.COLUMN_OBLIGATE_2);
        this.dlObligate_3 = getString(cursor, Downloads.COLUMN_OBLIGATE_3);
        this.dlObligate_4 = getString(cursor, Downloads.COLUMN_OBLIGATE_4);
        this.dlObligate_5 = getString(cursor, Downloads.COLUMN_OBLIGATE_5);
    }

    /**
     * Leaves strings null and numbers zero, so every status check returns false until dlStatus is
     * set.
     */
    public DownloadTaskInfo() {
    }

    @Override
    public String toString() {
        // Each field prints as name:value, with CRLF between fields and square brackets around the
        // whole. Null strings print as empty and numbers as they are. For example, id 5 with a
        // null dlDownloadId begins "[id:5\r\ndlDownloadId:\r\n".
        StringBuffer toString = new StringBuffer();
        toString.append("[");
        toString.append("id").append(":").append(id).append("\r\n");
        toString.append("dlDownloadId").append(":").append(null == dlDownloadId ? "" : dlDownloadId).append("\r\n");
        toString.append("dlUri").append(":").append(null == dlUri ? "" : dlUri).append("\r\n");
        toString.append("dlMimetype").append(":").append(null == dlMimetype ? "" : dlMimetype).append("\r\n");
        toString.append("dlDestination").append(":").append(null == dlDestination ? "" : dlDestination).append("\r\n");
        toString.append("dlStatus").append(":").append(null == dlStatus ? "" : dlStatus).append("\r\n");
        toString.append("dlHint").append(":").append(null == dlHint ? "" : dlHint).append("\r\n");
        toString.append("dlTotalBytes").append(":").append(dlTotalBytes).append("\r\n");
        toString.append("dlCurrentBytes").append(":").append(dlCurrentBytes).append("\r\n");
        toString.append("dlTitle").append(":").append(null == dlTitle ? "" : dlTitle).append("\r\n");
        toString.append("dlDescription").append(":").append(null == dlDescription ? "" : dlDescription).append("\r\n");
        toString.append("dlLastmod").append(":").append(dlLastmod).append("\r\n");
        toString.append("dlCookiedata").append(":").append(null == dlCookiedata ? "" : dlCookiedata).append("\r\n");
        toString.append("dlUseragent").append(":").append(null == dlUseragent ? "" : dlUseragent).append("\r\n");
        toString.append("dlData").append(":").append(null == dlData ? "" : dlData).append("\r\n");
        toString.append("dlCreateTime").append(":").append(dlCreateTime).append("\r\n");

        toString.append("dlVersion").append(":").append(null == dlVersion ? "" : dlVersion).append("\r\n");
        toString.append("dlObligate_1").append(":").append(null == dlObligate_1 ? "" : dlObligate_1).append("\r\n");
        toString.append("dlObligate_2").append(":").append(null == dlObligate_2 ? "" : dlObligate_2).append("\r\n");
        toString.append("dlObligate_3").append(":").append(null == dlObligate_3 ? "" : dlObligate_3).append("\r\n");
        toString.append("dlObligate_4").append(":").append(null == dlObligate_4 ? "" : dlObligate_4).append("\r\n");
        // No CRLF after the last field, so the closing bracket follows it directly.
        toString.append("dlObligate_5").append(":").append(null == dlObligate_5 ? "" : dlObligate_5);
        toString.append("]");
        return toString.toString();
    }

    /**
     * 是否下载完成
     *
     * @return false ，true
     */
    public boolean isSuccess() {
        // The status is stored as text, so it is compared with the decimal string:
        // String.valueOf(STATUS_SUCCESS) gives "200". A null status makes this check and every other status
        // check return false.
        return String.valueOf(Downloads.STATUS_SUCCESS).equals(dlStatus);
    }


    /**
     * 是否下载暂停
     *
     * @return false ，true
     */
    public boolean isPause() {
        // Only the paused-by-app status counts; DownloadManager.getDownloadingCount treats such
        // records as still downloading.
        return String.valueOf(Downloads.STATUS_PAUSED_BY_APP).equals(dlStatus);
    }

    /**
     * 是否正在下载
     *
     * @return false ，true
     */
    public boolean isRunning() {
        // DownloadManager.cancel uses this to choose between removing the task from the map and
        // flagging it canceled.
        return String.valueOf(Downloads.STATUS_RUNNING).equals(dlStatus);
    }

    /**
     * 是否正在等待中
     *
     * @return false ，true
     */
    public boolean isPending() {
        // Pending records also count in DownloadManager.getDownloadingCount.
        return String.valueOf(Downloads.STATUS_PENDING).equals(dlStatus);
    }

    /**
     * 是否已经出错
     *
     * @return false ，true
     */
    public boolean isError() {

        // Any of four error statuses counts; the insufficient-space status is not among them and
        // is checked by isInsufficientMemory.
        return String.valueOf(Downloads.STATUS_ERROR_HTTP).equals(dlStatus)
                || String.valueOf(Downloads.STATUS_ERROR_NO_NET).equals(dlStatus) ||
                String.valueOf(Downloads.STATUS_ERROR_SDCARD_UNAVAILBLE).equals(dlStatus) ||
                String.valueOf(Downloads.STATUS_ERROR_UNKNOWN_ERROR).equals(dlStatus)
                ;
    }

    /**
     * 是否内存不足
     *
     * @return false ，true
     */
    public boolean isInsufficientMemory() {

        return String.valueOf(Downloads.STATUS_ERROR_INSUFFICIENT_SPACE).equals(dlStatus);
    }

}
