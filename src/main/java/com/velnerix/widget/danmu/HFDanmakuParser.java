/*
 * Converts the JSON array held by an HFJSONSource into a Danmakus collection of text danmaku.
 * parse checks the source type, doParse walks the array, and _parse builds one item per element
 * and adds it to the shared collection it returns.
 */
package com.velnerix.widget.danmu;

import android.graphics.Color;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.util.DanmakuUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 弹幕解析器，解析 JSON 格式的弹幕数据
 */

public class HFDanmakuParser extends BaseDanmakuParser {

    @Override
    public Danmakus parse() {
        // Any other source type, including none, yields an empty collection rather than an error.
        if (mDataSource != null && mDataSource instanceof HFJSONSource) {
            HFJSONSource jsonSource = (HFJSONSource) mDataSource;
            return doParse(jsonSource.data());
        } else {
            return new Danmakus();
        }
    }

    private Danmakus doParse(JSONArray danmakuListData) {
        Danmakus danmakus = new Danmakus();
        if (danmakuListData == null || danmakuListData.length() == 0) {
            return danmakus;
        }

        // A bad element only logs its JSONException and later elements still parse. Each item
        // keeps its array position as its index.
        for (int i = 0; i < danmakuListData.length(); i++) {
            JSONObject tempJson;
            try {
                tempJson = danmakuListData.getJSONObject(i);
                if (tempJson != null) {
                    danmakus = _parse(tempJson, danmakus, i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return danmakus;
    }

    private Danmakus _parse(JSONObject jsonObject, Danmakus danmakus, int index) {

        if (danmakus == null) {
            danmakus = new Danmakus();
        }
        if (jsonObject == null || jsonObject.length() == 0) {
            return danmakus;
        }
        try {
            String type = jsonObject.optString("kind");
            // optString gives "" for a missing key, so entries without "kind" are skipped too.
            if (!"text".equalsIgnoreCase(type)) {
                // 不支持高级等其他类型弹幕
                return danmakus;
            }

            float h = 25;
            // The base size 25 is scaled by density minus 0.6: at density 3.0 this is 25 × 2.4 =
            // 60.
            h = h * (getDisplayer().getDensity()-0.6f);
            double rtime = jsonObject.optDouble("rtime");
            // rtime is in seconds, so 1.5 gives 1500 ms. A missing rtime gives NaN, which the long
            // cast turns into 0.
            long time = (long) (rtime * 1000);
            int rawType = 1;
            float textSize = h;
            int textcolor = -1;

            BaseDanmaku item = mContext.mDanmakuFactory.createDanmaku(rawType, mContext);
            // Items that the factory returns as null are dropped without notice.
            if (item != null) {
                item.time = time;
                item.textSize = textSize * (mDispDensity - 0.6f);
                item.textColor = textcolor;
                // Color.WHITE is -1 and Color.BLACK is a large negative int, so with textcolor -1
                // the comparison is false and the shadow is black.
                item.textShadowColor = textcolor <= Color.BLACK ? Color.WHITE : Color.BLACK;
                DanmakuUtils.fillText(item, jsonObject.optString("data"));
                item.index = index;
                item.setTimer(mTimer);
                danmakus.addItem(item);
            }
        } catch (NumberFormatException e) {
        }
        return danmakus;
    }
}
