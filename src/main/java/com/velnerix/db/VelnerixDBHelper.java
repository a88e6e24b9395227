package com.velnerix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The open helper that VelnerixDBManager wraps: the upload library's own database, with the
 * local videos of lfupload (pojo SRVideo), one row per recording, keyed by _id.
 */
public class VelnerixDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lfupload.db";
    private static final int DATABASE_VERSION = 1;

    public VelnerixDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Video(_id INTEGER PRIMARY KEY autoincrement,"
                + "width INTEGER, height INTEGER, thumbnail TEXT, duration INTEGER, quality INTEGER,"
                + "description TEXT, path TEXT, remoteVideoId TEXT, remoteVideoThumbnail TEXT,"
                + "remoteDesc TEXT, status INTEGER, hasUpload INTEGER, vCodec TEXT, aCodec TEXT,"
                + "format TEXT, share_url TEXT, recordTime TEXT, uploadKeyTime TEXT, uploadTime TEXT,"
                + "game_id TEXT, ownerId TEXT, uploadKey TEXT, appPackage TEXT)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
