/*
 * Wraps one writable SQLiteDatabase from MolizhenDBHelper behind a process-wide instance that
 * callers set up with createShared and then fetch with getShared. Most read and write methods come
 * in two forms: one holds the manager's monitor around the call, and the Unlock form calls the
 * database directly. Transactions are driven by calling begin, then commit to mark success, then
 * end.
 */
package com.velnerix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class MolizhenDBManager {

	private MolizhenDBHelper helper;
	private SQLiteDatabase db;
	
	private static MolizhenDBManager shared = null;
	
	/**
	 * Keeps the first instance only; later calls return without change whatever context they pass,
	 * and getShared yields null until this has run.
	 */
	public static void createShared(Context context){
		if (shared == null) {
			shared = new MolizhenDBManager(context);
		}
	}
	
	public static MolizhenDBManager getShared(){
		return shared;
	}
	
	public MolizhenDBManager(Context context) {
		helper = new MolizhenDBHelper(context);	
		// Opens the database at construction, creating or upgrading it if needed, so this can do
		// disk work on the calling thread.
		db = helper.getWritableDatabase();
	}

	public Cursor query(String sql) {
		synchronized (this) {
			return db.rawQuery(sql, null);
		}
	}

	public Cursor query(String sql, String[] args) {
		synchronized (this) {
			return db.rawQuery(sql, args);
		}
	}

	public void execute(String sql, Object[] args) throws SQLException {
		synchronized (this) {
			db.execSQL(sql, args);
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
			// True when at least one row matched and changed; zero affected rows gives false.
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

	/**
	 * Closes the transaction begin opened; it is committed only if commit ran before this,
	 * otherwise its changes are rolled back.
	 */
	public void end() {
		db.endTransaction();
	}

	public void commit() {
		db.setTransactionSuccessful();
	}

	public void rollback() {

	}

}
