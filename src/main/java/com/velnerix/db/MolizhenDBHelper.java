/*
 * Defines the SQLite schema for velnerix.db: a video history table, four message tables and a
 * media config table. A fresh install runs onCreate, which builds all of them. An existing version
 * 1 database instead goes through onUpgrade, which only adds matadata_configs. Every statement
 * uses CREATE TABLE IF NOT EXISTS, so running one against a database that already has the table
 * leaves it unchanged.
 */
package com.velnerix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens velnerix.db. onCreate builds every table for fresh installs, and onUpgrade adds the tables
 * that older versions lack.
 */
public class MolizhenDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "velnerix.db";
    /**
     * Raising this makes Android call onUpgrade with the stored and new versions, so each added
     * step needs its own case there.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Shared by onCreate and the version 1 upgrade step through createMatadateConfigTAG, so both
     * paths produce the same columns.
     */
    String CREATE_MATADATA_CONFIG_SQL = "CREATE TABLE IF NOT EXISTS "
            + "matadata_configs(_id INTEGER PRIMARY KEY autoincrement,"
            + "configId INTEGER,"
            + "configName VARCHAR(40),"
            + "frameRate INTEGER,"
            + "resolution VARCHAR(40),"
            + "resolution_hw VARCHAR(40),"
            + "encoderType VARCHAR(40),"
            + "videoProfile VARCHAR(40),"
            + "videoBitRate INTEGER,"
            + "audioBitRate INTEGER)";

    public MolizhenDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        //create video record table
        createVideoRecordTable(db);
        //create message table
        createMessageTable(db);
        //create matadate config table
        createMatadateConfigTAG(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Walks each version step from oldVersion up to newVersion minus one. For old 1 and new 2
        // the loop runs once with upgradeTo 1 and adds the config table. Steps with no case do
        // nothing.
        for (int upgradeTo = oldVersion; upgradeTo < newVersion; upgradeTo++) {
            switch (upgradeTo) {
                case 1:
                    createMatadateConfigTAG(db);
                    break;
            }
        }
    }

    private void createMatadateConfigTAG(SQLiteDatabase db) {
        db.execSQL(CREATE_MATADATA_CONFIG_SQL);
    }

    /**
     * create Video Record Table
     */
    private void createVideoRecordTable(SQLiteDatabase db) {
        // Keyed by video_id, so one row is kept per video; this table is only built by onCreate,
        // not by any upgrade step.
        String videoRecordSQL = "CREATE TABLE IF NOT EXISTS "
                + "video_record("
                + "video_id VARCHAR(64)" + " PRIMARY KEY," + "duration INTEGER," + "  vv INTEGER,"
                + "  author_gender INTEGER," + "  like_count INTEGER," + "  title VARCHAR(256),"
                + "author_id  VARCHAR(64)," + "  author_logo  VARCHAR(64),"
                + "  author_nickname  VARCHAR(64)," + "  lastReadTime TIMESTAMP,"
                + "cover VARCHAR(64)," + "user_id VARCHAR(64)" + ")";
        db.execSQL(videoRecordSQL);
    }

    private void createMessageTable(SQLiteDatabase db) {
        String sql_system = "CREATE TABLE IF NOT EXISTS " +
                "message_system" +
                "(" +
                "msg_id VARCHAR(64)" + " PRIMARY KEY, " +
                "user_id VARCHAR(64), " +
                " state_read INTEGER, " +
                "create_at DOUBLE, " +
                " title VARCHAR(64), " +
                " content VARCHAR(1024), " +
                " image VARCHAR(512), " +
                " link VARCHAR(512)" +
                ")";
        // Here obj_id, not msg_id, is the primary key, so two rows with the same obj_id conflict
        // on insert even if their msg_id differs.
        String sql_operation = "CREATE TABLE IF NOT EXISTS " +
                "message_operation" +
                "(" +
                "msg_id VARCHAR(64)" + ", " +
                "user_id VARCHAR(64), " +
                " state_read INTEGER, " +
                "create_at DOUBLE, " +
                " action VARCHAR(64), " +
                " ctype VARCHAR(64), " +
                " obj_id VARCHAR(64)" + " PRIMARY KEY, " +
                " obj VARCHAR(512), " +
                " operator VARCHAR(1024)" +
                ")";
        String sql_letter = "CREATE TABLE IF NOT EXISTS " +
                "message_letter" +
                "(" +
                "msg_id VARCHAR(64)" + " PRIMARY KEY, " +
                "user_id VARCHAR(64), " +
                " state_read INTEGER, " +
                "create_at DOUBLE, " +
                " type INTEGER, " +
                " content VARCHAR(512), " +
                " target_id VARCHAR(64), "+
                " target VARCHAR(1024), " +
                " state_send INTEGER"+
                ")";
        // _id is an INTEGER PRIMARY KEY, which SQLite treats as the rowid and fills in on insert
        // when no value is given.
        String sql_letter_unread_count = "CREATE TABLE IF NOT EXISTS " +
                "message_letter_unread_count" +
                "(" +
                "_id INTEGER" + " PRIMARY KEY, " +
                "target_id VARCHAR(64), " +
                " user_id VARCHAR(64), " +
                "count INTEGER" +
                ")";
        // All four run on the same handle; when called from onCreate they run inside the
        // transaction SQLiteOpenHelper wraps around it, so a failure leaves none of them behind.
        db.execSQL(sql_system);
        db.execSQL(sql_operation);
        db.execSQL(sql_letter);
        db.execSQL(sql_letter_unread_count);
    }

}
