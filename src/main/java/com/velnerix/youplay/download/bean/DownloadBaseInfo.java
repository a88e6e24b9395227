package com.velnerix.youplay.download.bean;

import android.database.Cursor;

/**
 * A row of the download database: its _id, and the typed readers of the cursor's columns.
 */
public abstract class DownloadBaseInfo {

    /**
     * The row's _id.
     */
    public int id;

    protected static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    protected static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
