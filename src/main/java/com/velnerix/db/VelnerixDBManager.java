/*
 * Same wrapper as the Molizhen manager, but built around a VelnerixDBHelper handed in by the
 * caller. A process-wide instance is set by createShared and read by getShared. Locked methods
 * synchronize on the instance, while Unlock forms skip the lock. Transactions run as begin,
 * commit, end.
 */
package com.velnerix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class VelnerixDBManager {

    private VelnerixDBHelper helper;
    private SQLiteDatabase db;

    private static VelnerixDBManager shared = null;

    /**
     * Only the first helper passed is used; getShared returns null before this is called.
     */
    public static void createShared(VelnerixDBHelper helper) {
        if (shared == null) {
            shared = new VelnerixDBManager(helper);
        }
    }

    public static VelnerixDBManager getShared() {
        return shared;
    }

    public VelnerixDBManager(VelnerixDBHelper helper) {
        this.helper = helper;
        // The database is opened once here and reused by every method, so no method reopens it.
        db = helper.getWritableDatabase();
    }

    public Cursor query(String sql) {
        synchronized (this) {
            return db.rawQuery(sql, null);
        }
    }

    public Cursor queryUnlock(String sql) {

        return db.rawQuery(sql, null);
    }

    public void execute(String sql) throws SQLException {
        synchronized (this) {
            db.execSQL(sql);
        }
    }

    public void executeUnlock(String sql) throws SQLException {
        db.execSQL(sql);
    }

    public long insert(String tab, ContentValues cvs) {
        synchronized (this) {
            return db.insert(tab, null, cvs);
        }
    }

    public long insertUnlock(String tab, ContentValues cvs) {
        return db.insert(tab, null, cvs);
    }

    public boolean update(String tab, ContentValues cvs, String whereClause,
                          String[] whereArgs) {
        synchronized (this) {
            // Returns false when no row matched the where clause.
            return db.update(tab, cvs, whereClause, whereArgs) > 0;
        }
    }

    public boolean updateUnlock(String tab, ContentValues cvs, String whereClause,
                                String[] whereArgs) {
        return db.update(tab, cvs, whereClause, whereArgs) > 0;
    }

    public void begin() {
        db.beginTransaction();
    }

    public void end() {
        // Without a prior commit call, ending the transaction discards its changes.
        db.endTransaction();
    }

    public void commit() {
        db.setTransactionSuccessful();
    }

    public void rollback() {

    }

}
