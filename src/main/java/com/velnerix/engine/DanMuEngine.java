/*
 * Posts and lists danmu for a video at /videos/{id}/danmu, both as JSON requests through
 * HttpManager, with the result parsed into the given response class.
 */
package com.velnerix.engine;

import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.LiveDanMuListResponse;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;

public class DanMuEngine {

    public static void send(String videos_id, String text, float rtime, OnRequestListener<EmptyResponse> listener) {
        String url = String.format("/videos/%s/danmu", videos_id);
        OkParams params = new OkParams();
        params.put("text", text);
        // A negative rtime, such as Live_Danmu_RTime, leaves the field out; otherwise the float is
        // sent as text, e.g. 12.5 becomes "12.5".
        if (rtime >= 0) {
            params.put("rtime", rtime + "");
        }
        HttpManager.loadData("post_json", url, params, listener, EmptyResponse.class);
    }

    /**
     * Negative marker: passed as rtime or until, it keeps that parameter out of the request.
     */
    public static final int Live_Danmu_RTime = -1;

    /**
     * @param until   历史弹幕 live 传-1
     * @param listener
     */
    public static void list(String videos_id, float until, OnRequestListener<LiveDanMuListResponse> listener) {
        String url = String.format("/videos/%s/danmu", videos_id);
        OkParams params = new OkParams();
        // until is sent only when zero or above; -1 lists without it, which the doc comment above
        // uses for live.
        if (until >= 0) {
            params.put("until", until + "");
        }
        HttpManager.loadData("get_json", url, params, listener, LiveDanMuListResponse.class);
    }
}
