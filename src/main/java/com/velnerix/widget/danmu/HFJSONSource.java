/*
 * Wraps danmaku JSON text as an IDataSource for the danmaku parser. It accepts either a bare array
 * or an object whose data.danmu field holds the array, and it reads a stream fully as UTF-8 before
 * parsing it.
 */
package com.velnerix.widget.danmu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

/**
 * 弹幕数据源：JSON 文本，弹幕数组本身或 /videos/{id}/danmu 的响应（data.danmu）
 */
public class HFJSONSource implements IDataSource<JSONArray> {
    private JSONArray mData;

    public HFJSONSource(String json) throws JSONException {
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof JSONArray) {
            mData = (JSONArray) value;
        } else {
            JSONObject data = ((JSONObject) value).optJSONObject("data");
            // If data or data.danmu is missing, the source holds null instead of throwing an
            // error.
            mData = data == null ? null : data.optJSONArray("danmu");
        }
    }

    public HFJSONSource(InputStream in) throws IOException, JSONException {
        this(read(in));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // The stream is closed even if a read fails, so the caller cannot use it after this.
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    public JSONArray data() {
        return mData;
    }

    @Override
    public void release() {
        // After release, data() returns null.
        mData = null;
    }
}
