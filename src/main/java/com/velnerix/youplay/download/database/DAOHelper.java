/*
 * Wraps one DownloadDB with query, insert, update and delete calls over two tables: downloads, one
 * row per download task, and threads, one row per byte range being fetched. Both tables carry the
 * same download id column, so a task and its ranges are linked by that value, while ranges are
 * also addressed one by one through their thread id. Every query walks its cursor into a list of
 * DownloadTaskInfo or DownloadThreadInfo built from each row, ordered by _ID, and closes the
 * cursor before returning. Callers reach the single shared instance through Default, which creates
 * the database helper on first use.
 */
package com.velnerix.youplay.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velnerix.youplay.download.bean.DownloadTaskInfo;
import com.velnerix.youplay.download.bean.DownloadThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作类
 */
public class DAOHelper {
	/**
	 * Every method in this class goes through this one DownloadDB, so all callers share the same
	 * database object.
	 */
	private DownloadDB db;
	
	private static DAOHelper instance;
	
	/**
	 * Creates the instance on the first call and keeps the Context given then; the context passed
	 * on any later call is not used.
	 */
	public static DAOHelper Default(Context context) {
		if (instance == null) {
			instance = new DAOHelper(context);
		}
		return instance;
	}
	
	private DAOHelper(Context context) {
		db = new DownloadDB(context);
	}
	/**
	 * Download Task Related
	 */
	
	public List<DownloadTaskInfo> queryDownloadTasksByDownloadId(String downloadId) {
		// The id is bound through the placeholder rather than joined into the SQL text, so any
		// characters in it are matched as a plain value.
		String selection = Downloads.COLUMN_DOWNLOAD_ID + "=?";
		String[] selectionArgs = {downloadId};
		Cursor c = db.query(Downloads.DB_TABLE_DOWNLOAD, null, selection, selectionArgs, null, null, Downloads._ID);
		List<DownloadTaskInfo> list = new ArrayList<DownloadTaskInfo>();
		// On an empty cursor the loop body never runs and an empty list, not null, is returned.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			list.add(new DownloadTaskInfo(c));
		}
		c.close();
		return list;
	}
	
	public List<DownloadTaskInfo> queryAllDownloadTasks() {
		Cursor c = db.query(Downloads.DB_TABLE_DOWNLOAD, null, null, null, null, null, Downloads._ID);
		List<DownloadTaskInfo> list = new ArrayList<DownloadTaskInfo>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			list.add(new DownloadTaskInfo(c));
		}
		c.close();
		return list;
	}
	
	/**
	 * Returns the match with the lowest _ID, since the query orders by _ID, or null when no row
	 * has this download id.
	 */
	public DownloadTaskInfo queryDownloadTaskByDownloadId(String downloadId) {
		List<DownloadTaskInfo> list = queryDownloadTasksByDownloadId(downloadId);
		return list.isEmpty() ? null : list.get(0);
	}
	
	public List<DownloadTaskInfo> queryDownloadTasksByDownloadIds(String... downloadIds) {
		// With no ids the loop below would build an empty selection, so an empty list is returned
		// without querying.
		if (downloadIds.length == 0) {
			return new ArrayList<DownloadTaskInfo>();
		}
		// Example: ids "a" and "b" give "column_downloadId=? OR column_downloadId=?", bound to
		// {"a", "b"}; a row matching several ids is still returned once.
		StringBuffer selection = new StringBuffer();
		for (int i=0; i<downloadIds.length; i++) {
			if (i>0){
				selection.append(" OR ");
			}
			selection.append(Downloads.COLUMN_DOWNLOAD_ID + "=?");
		}
		// The varargs array is used directly as the bound values, one for each placeholder built
		// above, in the same order.
		String selectionArgs[] = downloadIds;
		Cursor cursor = db.query(Downloads.DB_TABLE_DOWNLOAD, null, selection.toString(), selectionArgs, null, null, Downloads._ID);
		List<DownloadTaskInfo> result = new ArrayList<DownloadTaskInfo>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			result.add(new DownloadTaskInfo(cursor));
		}
		cursor.close();
		return result;
	}
	
	
	/**
	 * Download Thread Related
	 */
	public List<DownloadThreadInfo> queryDownloadThreadsByDownloadId(String downloadId) {
		// Returns all range rows of one download in _ID order, which for thread rows is the order
		// in which they were inserted if the ids grow.
		String selection = Downloads.COLUMN_TB_DOWNLOAD_ID + "=?";
		String[] selectionArgs = {downloadId};
		Cursor cursor = db.query(Downloads.DB_TABLE_THREAD, null, selection, selectionArgs, null, null, Downloads._ID);
		List<DownloadThreadInfo> result = new ArrayList<DownloadThreadInfo>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			result.add(new DownloadThreadInfo(cursor));
		}
		cursor.close();
		return result;
	}
	
	/**
	 * localFile must be non-null because its absolute path is stored; the return value is whatever
	 * DownloadDB.insert gives back for the new row.
	 */
	public long insertThreadInfo(DownloadThreadInfo mThreadInfo) {
		ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_TB_DOWNLOAD_ID, mThreadInfo.downloadId);
        values.put(Downloads.COLUMN_TB_THREAD_END, mThreadInfo.endPos);
        values.put(Downloads.COLUMN_TB_THREAD_FILE_PATH, mThreadInfo.localFile.getAbsolutePath());
        values.put(Downloads.COLUMN_TB_THREAD_ID, mThreadInfo.threadId);
        values.put(Downloads.COLUMN_TB_THREAD_START, mThreadInfo.startPos);
        values.put(Downloads.COLUMN_TB_THREAD_URL_BASE, mThreadInfo.baseUrl);
        values.put(Downloads.COLUMN_TB_THREAD_URL_REAL, mThreadInfo.realUrl);
		return db.insert(Downloads.DB_TABLE_THREAD, values);
	}
	
	/**
	 * Removes a single range row; the download thread calls this once its range has been fully
	 * written.
	 */
	public int deleteThreadInfoByThreadId(String id) {
		String where = Downloads.COLUMN_TB_THREAD_ID + "=?";
		String []whereArgs = {String.valueOf(id)};
		return db.delete(Downloads.DB_TABLE_THREAD, where, whereArgs);
	}
	
	/**
	 * Removes every range row of one download at once, matching on the shared download id column.
	 */
	public int deleteThreadInfosByDownloadId(String id) {
		String where = Downloads.COLUMN_TB_DOWNLOAD_ID + "=?";
		String []whereArgs = {String.valueOf(id)};
		return db.delete(Downloads.DB_TABLE_THREAD, where, whereArgs);
	}
	
	/**
	 * 通过id查询线程信息
	 */
	public DownloadThreadInfo queryThreadInfoByThreadId(String id) {
		// Only the first row in _ID order is read, so if several rows share a thread id the rest
		// are ignored; null means no row exists.
		String selection = Downloads.COLUMN_TB_THREAD_ID + "=?";
		String[] selectionArgs = {String.valueOf(id)};
		Cursor cursor = db.query(Downloads.DB_TABLE_THREAD, null, selection, selectionArgs, null, null, Downloads._ID);
		DownloadThreadInfo result = null;
		if (cursor.moveToFirst()) {
			result = new DownloadThreadInfo(cursor);
		}
		cursor.close();
		return result;
	}
	/**
	 * 根据ThreadInfo的ID更新当前的ThreadInfo
	 * @param mThreadInfo
	 * @return updated row count
	 */
	public int updateThreadInfo(DownloadThreadInfo mThreadInfo) {
		// Rewrites every stored column of the range, including startPos, so a caller advances
		// startPos on the object before calling to save resume progress.
		ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_TB_DOWNLOAD_ID, mThreadInfo.downloadId);
        values.put(Downloads.COLUMN_TB_THREAD_END, mThreadInfo.endPos);
        values.put(Downloads.COLUMN_TB_THREAD_FILE_PATH, mThreadInfo.localFile.getAbsolutePath());
        values.put(Downloads.COLUMN_TB_THREAD_ID, mThreadInfo.threadId);
        values.put(Downloads.COLUMN_TB_THREAD_START, mThreadInfo.startPos);
        values.put(Downloads.COLUMN_TB_THREAD_URL_BASE, mThreadInfo.baseUrl);
        values.put(Downloads.COLUMN_TB_THREAD_URL_REAL, mThreadInfo.realUrl);
        String where = Downloads.COLUMN_TB_THREAD_ID + "=?";
        String[] whereArgs = {String.valueOf(mThreadInfo.threadId)};
		return db.update(Downloads.DB_TABLE_THREAD, values, where, whereArgs);
	}
	
	/**
	 * Matches on the row's primary key info.id rather than on its download id.
	 */
	@Deprecated
	public int deleteTaskInfo(DownloadTaskInfo info) {
		// delete by _id: Downloads._ID
		String where = Downloads._ID + "=?";
		String[] whereArgs = {String.valueOf(info.id)};
		return db.delete(Downloads.DB_TABLE_DOWNLOAD, where, whereArgs);
	}
	
	/**
	 * Removes every task row carrying this download id, which may be more than one.
	 */
	@Deprecated
	public int deleteDownloadTaskByDownloadId(String downloadId) {
		// delete by Downloads.COLUMN_DOWNLOAD_ID
		String where = Downloads.COLUMN_DOWNLOAD_ID + "=?";
		String[] whereArgs = {downloadId};
		return db.delete(Downloads.DB_TABLE_DOWNLOAD, where, whereArgs);
	}
	
	/**
	 * With no ids nothing is deleted and 0 is returned without touching the database.
	 */
	public int deleteDownloadTaskByDownloadIds(String ... downloadIds) {
		if (downloadIds.length == 0) {
			return 0;
		}
		StringBuilder where = new StringBuilder();
		// Example: ids "x", "y", "z" build three "column_downloadId=?" terms joined by OR and
		// bound to {"x", "y", "z"}.
		String[] whereArgs = downloadIds;
		for (int i=0; i<downloadIds.length; i++) {
			if (i > 0) {
				where.append(" OR ");
			}
			where.append(Downloads.COLUMN_DOWNLOAD_ID + "=?");
		}
		// The count of removed task rows is logged and returned; range rows in the threads table
		// are not touched here.
		int count = db.delete(Downloads.DB_TABLE_DOWNLOAD, where.toString(), whereArgs);
		Log.d(DAOHelper.class.getName(), "{deleteDownloadTaskByDownloadIds} have delete count: " + count);
		return count;
	}
	/**
	 * 更新现有下载信息，如需其他更新，请参考此方法
	 */
	public int updateTaskInfo(DownloadTaskInfo info) {
		// _DATA is not put here, so the stored value stays as inserted, while create time and
		// version are written here even though insert does not set them.
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_COOKIE_DATA, info.dlCookiedata);
		values.put(Downloads.COLUMN_CURRENT_BYTES, info.dlCurrentBytes);
		values.put(Downloads.COLUMN_URI, info.dlUri);
		values.put(Downloads.COLUMN_DESCRIPTION, info.dlDescription);
		values.put(Downloads.COLUMN_TOTAL_BYTES, info.dlTotalBytes);
		values.put(Downloads.COLUMN_TITLE, info.dlTitle);
		values.put(Downloads.COLUMN_STATUS, info.dlStatus);
		values.put(Downloads.COLUMN_DESTINATION, info.dlDestination);
		values.put(Downloads.COLUMN_DOWNLOAD_ID, info.dlDownloadId);
		values.put(Downloads.COLUMN_FILE_NAME_HINT, info.dlHint);
		values.put(Downloads.COLUMN_LAST_MODIFICATION, info.dlLastmod);
		values.put(Downloads.COLUMN_MIME_TYPE, info.dlMimetype);
		values.put(Downloads.COLUMN_CREATE_TIME, info.dlCreateTime);
		values.put(Downloads.COLUMN_VERSION, info.dlVersion);
		values.put(Downloads.COLUMN_OBLIGATE_1, info.dlObligate_1);
		values.put(Downloads.COLUMN_OBLIGATE_2, info.dlObligate_2);
		values.put(Downloads.COLUMN_OBLIGATE_3, info.dlObligate_3);
		values.put(Downloads.COLUMN_OBLIGATE_4, info.dlObligate_4);
		values.put(Downloads.COLUMN_OBLIGATE_5, info.dlObligate_5);
		// update by _id: Downloads._ID
		String where = Downloads._ID + "=?";
		// The row is found by info.id, so info must come from a query that filled the _ID column.
		String[] whereArgs = {String.valueOf(info.id)};
		return db.update(Downloads.DB_TABLE_DOWNLOAD, values, where, whereArgs);
	}
	
	/**
	 * Puts _DATA but not create time or version, and no _ID value is given, so the row id comes
	 * from the database on insert.
	 */
	public long insertDownloadTaskInfo(DownloadTaskInfo mDownloadTaskinfo) {
		ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_COOKIE_DATA, mDownloadTaskinfo.dlCookiedata);
        values.put(Downloads.COLUMN_CURRENT_BYTES, mDownloadTaskinfo.dlCurrentBytes);
        values.put(Downloads.COLUMN_TITLE, mDownloadTaskinfo.dlTitle);
        values.put(Downloads.COLUMN_DESCRIPTION, mDownloadTaskinfo.dlDescription);
        values.put(Downloads.COLUMN_DESTINATION, mDownloadTaskinfo.dlDestination);
        values.put(Downloads.COLUMN_STATUS, mDownloadTaskinfo.dlStatus);
        values.put(Downloads.COLUMN_DOWNLOAD_ID, mDownloadTaskinfo.dlDownloadId);
        values.put(Downloads.COLUMN_FILE_NAME_HINT, mDownloadTaskinfo.dlHint);
        values.put(Downloads.COLUMN_LAST_MODIFICATION, mDownloadTaskinfo.dlLastmod);
        values.put(Downloads.COLUMN_URI, mDownloadTaskinfo.dlUri);
        values.put(Downloads._DATA, mDownloadTaskinfo.dlData);
        values.put(Downloads.COLUMN_TOTAL_BYTES, mDownloadTaskinfo.dlTotalBytes);
        values.put(Downloads.COLUMN_MIME_TYPE, mDownloadTaskinfo.dlMimetype);
        values.put(Downloads.COLUMN_OBLIGATE_1, mDownloadTaskinfo.dlObligate_1);
        values.put(Downloads.COLUMN_OBLIGATE_2, mDownloadTaskinfo.dlObligate_2);
        values.put(Downloads.COLUMN_OBLIGATE_3, mDownloadTaskinfo.dlObligate_3);
        values.put(Downloads.COLUMN_OBLIGATE_4, mDownloadTaskinfo.dlObligate_4);
        values.put(Downloads.COLUMN_OBLIGATE_5, mDownloadTaskinfo.dlObligate_5);
		return db.insert(Downloads.DB_TABLE_DOWNLOAD, values);
	}
	
}
