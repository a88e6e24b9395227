package com.velnerix.youplay.download.database;

import android.provider.BaseColumns;

/**
 * Column names and status codes for the downloads and threads tables; BaseColumns supplies the _ID
 * column.
 */
public final class Downloads implements BaseColumns {
	/**
	 * Never instantiated; holds constants only.
	 */
	private Downloads() {
	}
	public static final String COLUMN_COOKIE_DATA = "cookiedata";
	/**
	 * Written only on insert; updateTaskInfo leaves it unchanged.
	 */
	public static final String _DATA = "_data";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_LAST_MODIFICATION = "lastmod";
	public static final String COLUMN_DESTINATION = "destination";
	public static final String COLUMN_USER_AGENT = "useragent";
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_MIME_TYPE = "mimetype";
	public static final String COLUMN_STATUS = "status";

	// 相应mDownloadId
	public static final String COLUMN_DOWNLOAD_ID = "column_downloadId";

	public static final String COLUMN_FILE_NAME_HINT = "hint";
	
	public static final String COLUMN_CREATE_TIME = "column_create_time";

	public static final String COLUMN_VERSION = "column_version";
	
	// 数据库备用字段
	public static final String COLUMN_OBLIGATE_1 = "column_obligate_1";
	public static final String COLUMN_OBLIGATE_2 = "column_obligate_2";
	public static final String COLUMN_OBLIGATE_3 = "column_obligate_3";
	public static final String COLUMN_OBLIGATE_4 = "column_obligate_4";
	public static final String COLUMN_OBLIGATE_5 = "column_obligate_5";

	/**
	 * Task rows live here, one per download; their segment rows are in DB_TABLE_THREAD.
	 */
	public static final String DB_TABLE_DOWNLOAD = "downloads";
	public static final String DB_TABLE_THREAD = "threads";
	
	/**
	 * The segment's own id column, separate from the row's _ID.
	 */
	public static final String COLUMN_TB_THREAD_ID = "id";
	public static final String COLUMN_TB_THREAD_START = "start";
	public static final String COLUMN_TB_THREAD_END = "end";
	public static final String COLUMN_TB_THREAD_URL_REAL = "real_url";
	public static final String COLUMN_TB_THREAD_URL_BASE = "base_url";
	public static final String COLUMN_TB_THREAD_FILE_PATH = "file_path";

	/**
	 * Same column name as in the task table, so segments and tasks are joined on one download id.
	 */
	public static final String COLUMN_TB_DOWNLOAD_ID = COLUMN_DOWNLOAD_ID;

	/**
	 * This download has been queued (This download hasn't stated yet)
	 */
	public static final int STATUS_PENDING = 190;
	/**
	 * This download has started
	 */
	public static final int STATUS_RUNNING = 0xc0;
	/**
	 * This download has been paused by the owning app.
	 */
	public static final int STATUS_PAUSED_BY_APP = 193;
	/**
	 * This download has been completed.
	 */
	public static final int STATUS_SUCCESS = 200;

	/**
	 * 文件未下载
	 */
	public static final int STATUS_INIT = -100;
	/**
	 * The server answered with an unexpected HTTP response code.
	 */
	public static final int STATUS_ERROR_HTTP = 496;
	/**
	 * Some other error occurred.
	 */
	public static final int STATUS_ERROR_UNKNOWN_ERROR = 491;
	/**
	 * The external storage is not available.
	 */
	public static final int STATUS_ERROR_SDCARD_UNAVAILBLE = 497;
	/**
	 * There was not sufficient space on the external media.
	 */
	public static final int STATUS_ERROR_INSUFFICIENT_SPACE = 498;
	/**
	 * Can't connect to the internet
	 */
	public static final int STATUS_ERROR_NO_NET = 499;
}
