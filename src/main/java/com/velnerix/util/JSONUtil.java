package com.velnerix.util;

import com.velnerix.magicsdk.core.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The getters of AppUtil with null as the default: a key that is absent or JSON null, in its own
 * or its lowercase spelling, gives null. A value of the wrong type throws JSONException.
 */
public class JSONUtil {

    public static String getStringI(JSONObject json, String name) throws JSONException {
        return AppUtil.getStringI(json, name, null);
    }

    public static Integer getIntI(JSONObject json, String name) throws JSONException {
        return AppUtil.getIntI(json, name, null);
    }

    public static Boolean getBooleanI(JSONObject json, String name) throws JSONException {
        return AppUtil.getBooleanI(json, name, null);
    }

    public static JSONObject getObjectI(JSONObject json, String name) throws JSONException {
        return AppUtil.getObjectI(json, name);
    }

    public static JSONArray getArrayI(JSONObject json, String name) throws JSONException {
        return AppUtil.getArrayI(json, name);
    }
}
