package com.velnerix.widget.webview;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON argument that page scripts pass to the JavaScript interfaces.
 */
public class JSHelper {

    /**
     * Null for an empty argument.
     */
    public static JSONObject parseParam(String options) throws JSONException {
        return TextUtils.isEmpty(options) ? null : new JSONObject(options);
    }
}
