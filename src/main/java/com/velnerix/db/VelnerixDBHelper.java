package com.velnerix.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The open helper that VelnerixDBManager wraps: a subclass names the database and builds its
 * tables.
 */
public abstract class VelnerixDBHelper extends SQLiteOpenHelper {

    public VelnerixDBHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }
}
