/*
 * Base class for per-platform share objects. It carries the target platform and the OkParams that
 * identify what was shared, and it provides static helpers for the summary text and the link.
 * Subclasses call a buildParams overload, which first sets target_value through
 * buildParams(String) and then adds target_type.
 */
package com.velnerix.share;

import android.text.TextUtils;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

import java.io.Serializable;

public abstract class Share implements Serializable {

    public ShareRespEvent.SharePlatform platform;
    public OkParams params;

    protected void buildParams(MediaBean bean) {
        // Order matters here. buildParams(String) replaces params with a new object, so
        // target_type must be put after it, and a later call to buildParams(String) drops it.
        buildParams(bean.video_id);
        params.put("target_type", getMediaType(bean.state));
    }

    protected void buildParams(TopicsBean bean) {
        buildParams(bean.topic_id);
        params.put("target_type", "topic");
    }

    protected void buildParams(UrlBean bean) {
        buildParams(bean.url);
        params.put("target_type", "url");
    }

    public void buildParams(String targetValue) {
        params = new OkParams();
        params.put("target_value", targetValue);
    }

    /**
     * Only "vod" is renamed, to "video"; every other state passes through unchanged. A null state
     * throws NullPointerException, as any switch on a null String does.
     */
    private static String getMediaType(String madiaState) {
        String mediaType = madiaState;
        switch (madiaState) {
            case "vod":
                mediaType = "video";
                break;
            case "forecast":
                mediaType = "forecast";
                break;
            case "live":
                mediaType = "live";
                break;
        }
        return mediaType;
    }

    protected static String getMediaSummary(MediaBean bean) {
        // Uses the author's nickname when the title is empty. This value is returned unchanged
        // when state is empty.
        String title = TextUtils.isEmpty(bean.title) ? bean.author.nickname : bean.title;
        if (!TextUtils.isEmpty(bean.state)) {
            boolean isSelf = Utility.isSelf(bean.author.user_id);
            int summaryResId = 0;
            switch (bean.state) {
                // vod and live share one template. The _self variant is used when Utility.isSelf
                // accepts the author's user_id.
                case "vod":
                case "live":
                    summaryResId = R.string._share_summary_live;
                    if (isSelf) {
                        summaryResId = R.string._share_summary_live_self;
                    }
                    title = VelnerixApp.getAppContext().getString(summaryResId, title);
                    break;
                case "forecast":
                    summaryResId = R.string._share_summary_forecast;
                    if (isSelf) {
                        summaryResId = R.string._share_summary_forecast_self;
                    }
                    // Forecast templates take two arguments: the countdown text first, then the
                    // title.
                    title = VelnerixApp.getAppContext().getString(summaryResId, bean.getForecastCountdown4Show(), title);
                    break;
                default:
                    // Any other state returns the raw title, without the nickname fallback.
                    title = bean.title;
                    break;
            }
        }
        return title;
    }

    public static String getShareUrl(String url, ShareRespEvent.SharePlatform platform) {
        // A null or empty URL gives "", not null.
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        String parm = "shareTo=";
        // platform must be non-null, because a switch on a null enum throws NullPointerException.
        switch (platform) {
            case weixin:
                parm += "wechat";
                break;
            case moments:
                parm += "wechatGroup";
                break;
            case weibo:
                parm += "weibo";
                break;
            case qq:
                parm += "qq";
                break;
            case qzone:
                parm += "qzone";
                break;
            // Any other platform leaves the URL unchanged.
            default:
                parm = "";
        }
        if (!StringUtils.isEmpty(parm)) {
            if (url.indexOf("?") > 0) {
                parm = "&" + parm;
            } else {
                parm = "?" + parm;
            }
            url = url + parm;
        }
        return url;
    }

    public static String getDefaultVideoShareUrl(String videoId) {
        // No separator is added before "share/page/", so any trailing slash must come from
        // sEntryPoint.
        return HttpManager.sEntryPoint + "share/page/" + videoId;
    }

}
