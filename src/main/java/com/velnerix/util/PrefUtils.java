/*
 * Wraps one SharedPreferences file with boolean and string getters and setters, and each write is
 * committed before the setter returns.
 */
package com.velnerix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A private preference file reached through one shared instance; PrefHFUtils is the same over a
 * file of its own.
 */
public class PrefUtils {

    /**
     * Holds only the base file's instance; PrefHFUtils keeps its own, so the two are never shared.
     */
    private static PrefUtils sInstance;
    private final SharedPreferences mPref;

    protected PrefUtils(Context context, String name) {
        // The application context keeps this long-lived instance from holding on to an activity.
        mPref = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized PrefUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefUtils(context, "com.velnerix.pref");
        }
        return sInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPref.getBoolean(key, defValue);
    }

    public void addBoolean(String key, boolean value) {
        // commit writes to disk on the calling thread and blocks until it is done.
        mPref.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public void addString(String key, String value) {
        mPref.edit().putString(key, value).commit();
    }
}
