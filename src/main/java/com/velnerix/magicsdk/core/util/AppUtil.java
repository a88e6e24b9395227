/*
 * Static helpers that throw an uncaught exception on a new thread, format bytes as hex text, and
 * read typed JSON fields. Each getter tries the given key, then its lowercase form, then falls
 * back to a default or to null.
 */
package com.velnerix.magicsdk.core.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
    /**
     * The exception is thrown on a fresh thread, so the caller returns normally. The failure
     * reaches that thread's uncaught-exception handler, not the caller's stack.
     */
    public static void suicide() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException();
            }
        }).start();
    }

    /**
     * The body is empty, so calling this has no effect.
     */
    public static void suicideOnMatchRule() {
    }

    /**
     * Each byte becomes a space plus two lowercase hex digits, since %x on a byte adds 256 to
     * negatives: {0x0A, (byte) 0xFF} gives " 0a ff". An empty array gives "", and a null array
     * throws NullPointerException.
     */
    public static String byteArrayHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        int len = data.length;
        for (int i = 0; i < len; i++) {
            sb.append(String.format(" %02x", data[i]));
        }
        return sb.toString();
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null. So for name "Width" and
     * {"Width":null,"width":"x"}, the lookup falls through to "width" and returns "x".
     */
    public static String getStringI(JSONObject json, String name, String def)
            throws JSONException {
        if (!json.isNull(name)) {
            return json.getString(name);
        } else if (!json.isNull(name.toLowerCase())) {
            return json.getString(name.toLowerCase());
        } else {
            return def;
        }
    }

    /**
     * The lookup order matches getStringI. A present value that cannot be coerced to int makes
     * getInt throw JSONException rather than return def.
     */
    public static Integer getIntI(JSONObject json, String name, Integer def)
            throws JSONException {
        if (!json.isNull(name)) {
            return json.getInt(name);
        } else if (!json.isNull(name.toLowerCase())) {
            return json.getInt(name.toLowerCase());
        } else {
            return def;
        }
    }

    public static Long getLongI(JSONObject json, String name, Long def)
            throws JSONException {
        if (!json.isNull(name)) {
            return json.getLong(name);
        } else if (!json.isNull(name.toLowerCase())) {
            return json.getLong(name.toLowerCase());
        } else {
            return def;
        }
    }

    /**
     * The value is read as a double and narrowed to float, so digits beyond float precision are
     * lost.
     */
    public static Float getFloatI(JSONObject json, String name, Float def)
            throws JSONException {
        if (!json.isNull(name)) {
            return (float) json.getDouble(name);
        } else if (!json.isNull(name.toLowerCase())) {
            return (float) json.getDouble(name.toLowerCase());
        } else {
            return def;
        }
    }

    public static Boolean getBooleanI(JSONObject json, String name, Boolean def)
            throws JSONException {
        if (!json.isNull(name)) {
            return json.getBoolean(name);
        } else if (!json.isNull(name.toLowerCase())) {
            return json.getBoolean(name.toLowerCase());
        } else {
            return def;
        }
    }

    /**
     * When neither key holds a non-null value, this returns null rather than a default, so callers
     * must check for null; getObjectI below behaves the same way.
     */
    public static JSONArray getArrayI(JSONObject json, String name)
            throws JSONException {
        if (!json.isNull(name)) {
            return json.getJSONArray(name);
        } else if (!json.isNull(name.toLowerCase())) {
            return json.getJSONArray(name.toLowerCase());
        } else {
            return null;
        }
    }

    public static JSONObject getObjectI(JSONObject json, String name)
            throws JSONException {
        if (!json.isNull(name)) {
            return json.getJSONObject(name);
        } else if (!json.isNull(name.toLowerCase())) {
            return json.getJSONObject(name.toLowerCase());
        } else {
            return null;
        }
    }
}
