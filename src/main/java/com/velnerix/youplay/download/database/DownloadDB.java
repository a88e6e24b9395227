/*
 * Opens the app's download database and creates its tables the first time the file is opened. The
 * tasks table holds one row per download, and the threads table holds rows linked to a download
 * through a text download-id column. Every wrapper method opens the writable database on each call
 * and passes its arguments straight to SQLiteDatabase.
 */
package com.velnerix.youplay.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The download database: the tasks table (one row per download) and the threads table (the byte
 * range each worker still has to fetch).
 */
public class DownloadDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "youplay_download.db";
    /**
     * The helper compares this version with the one stored in the file. onCreate runs only when
     * the file is new, so a changed schema reaches existing installs only through onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public DownloadDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Byte counts and times are INTEGER, and everything else, status included, is TEXT. _ID is
        // assigned by SQLite and is never reused, because of AUTOINCREMENT.
        db.execSQL("CREATE TABLE " + Downloads.DB_TABLE_DOWNLOAD + "(" + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Downloads.COLUMN_DOWNLOAD_ID + " TEXT," + Downloads.COLUMN_URI + " TEXT," + Downloads.COLUMN_COOKIE_DATA + " TEXT,"
                + Downloads._DATA + " TEXT," + Downloads.COLUMN_CURRENT_BYTES + " INTEGER," + Downloads.COLUMN_TOTAL_BYTES + " INTEGER,"
                + Downloads.COLUMN_TITLE + " TEXT," + Downloads.COLUMN_DESCRIPTION + " TEXT," + Downloads.COLUMN_STATUS + " TEXT,"
                + Downloads.COLUMN_DESTINATION + " TEXT," + Downloads.COLUMN_FILE_NAME_HINT + " TEXT,"
                + Downloads.COLUMN_LAST_MODIFICATION + " INTEGER," + Downloads.COLUMN_MIME_TYPE + " TEXT,"
                + Downloads.COLUMN_USER_AGENT + " TEXT," + Downloads.COLUMN_CREATE_TIME + " INTEGER," + Downloads.COLUMN_VERSION + " TEXT,"
                + Downloads.COLUMN_OBLIGATE_1 + " TEXT," + Downloads.COLUMN_OBLIGATE_2 + " TEXT," + Downloads.COLUMN_OBLIGATE_3 + " TEXT,"
                + Downloads.COLUMN_OBLIGATE_4 + " TEXT," + Downloads.COLUMN_OBLIGATE_5 + " TEXT)");
        // No foreign key ties these rows to the tasks table. Deleting a download row leaves its
        // thread rows until they are deleted by their download id.
        db.execSQL("CREATE TABLE " + Downloads.DB_TABLE_THREAD + "(" + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Downloads.COLUMN_TB_THREAD_ID + " TEXT," + Downloads.COLUMN_TB_DOWNLOAD_ID + " TEXT,"
                + Downloads.COLUMN_TB_THREAD_START + " INTEGER,`" + Downloads.COLUMN_TB_THREAD_END + "` INTEGER,"
                + Downloads.COLUMN_TB_THREAD_URL_REAL + " TEXT," + Downloads.COLUMN_TB_THREAD_URL_BASE + " TEXT,"
                + Downloads.COLUMN_TB_THREAD_FILE_PATH + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        // SQLiteOpenHelper opens the database on the first call, creating the file and running
        // onCreate. It reuses that connection afterwards. Callers own the returned Cursor and must
        // close it.
        return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 on failure. With no null-column hack, empty ContentValues
        // cannot be inserted.
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        // Returns the number of rows changed. A null where clause applies to every row in the
        // table, and the same holds for delete.
        return getWritableDatabase().update(table, values, where, whereArgs);
    }

    public int delete(String table, String where, String[] whereArgs) {
        return getWritableDatabase().delete(table, where, whereArgs);
    }
}
