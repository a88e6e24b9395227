/*
 * A lazily made PrefUtils singleton over its own preference file.
 */
package com.velnerix.util;

import android.content.Context;

public class PrefHFUtils extends PrefUtils {

    private static PrefHFUtils sInstance;

    private PrefHFUtils(Context context) {
        super(context, "com.velnerix.pref.hf");
    }

    /**
     * Synchronized so only one instance is made; later calls ignore their context.
     */
    public static synchronized PrefHFUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefHFUtils(context);
        }
        return sInstance;
    }
}
