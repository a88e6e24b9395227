/*
 * Builds the WeChat payload (title, description, link, thumbnail and scene) from a MediaBean,
 * TopicsBean or UrlBean. Each factory creates the object through the scene constructor so the
 * platform is known. It then passes the link through getShareUrl for that platform, loads a
 * thumbnail with a logo fallback, and calls buildParams. A factory returns null for null input, or
 * when a non-empty link has no thumbnail at all.
 */
package com.velnerix.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.util.HFAndroidUtils;

public class WeChatShare extends Share {

    public String title;
    public String description;
    public String webpageUrl;
    public Bitmap thumb;
    public int scene;

    // scene 1 is the WeChat timeline (moments), 0 a chat session
    private WeChatShare(int scene) {
        // Any scene other than 1 counts as a chat session, so its platform is weixin.
        this.scene = scene;
        this.platform = this.scene == 1
                ? ShareRespEvent.SharePlatform.moments
                : ShareRespEvent.SharePlatform.weixin;
    }

    /**
     * The description comes from getMediaSummary and the link from share.mobile, rewritten for the
     * platform. A thumbnail is loaded only when the link is non-empty. An empty link leaves thumb
     * null, yet the payload is still returned.
     */
    public static WeChatShare get(MediaBean mediaBean, int scene) {
        if (mediaBean == null)
            return null;
        WeChatShare data = new WeChatShare(scene);
        Context context = VelnerixApp.getAppContext();
        data.title = context.getResources().getString(R.string._share_title);
        data.description = getMediaSummary(mediaBean);
        data.webpageUrl = mediaBean.share.mobile;
        data.webpageUrl = getShareUrl(data.webpageUrl, data.platform);

        if (!TextUtils.isEmpty(data.webpageUrl)) {
            data.thumb = getBitmap(context, mediaBean.getCoverUrl4Share());
            if (data.thumb == null)
                return null;
        }
        data.buildParams(mediaBean);
        return data;
    }

    /**
     * The description fills the topics summary string with the topic title. The thumbnail is the
     * topic author's photo.
     */
    public static WeChatShare get(TopicsBean topicsBean, int scene) {
        if (topicsBean == null)
            return null;
        WeChatShare data = new WeChatShare(scene);
        Context context = VelnerixApp.getAppContext();
        data.title = context.getResources().getString(R.string._share_title);
        data.description = context.getString(R.string._share_summary_topics, topicsBean.getTitle());
        data.webpageUrl = topicsBean.share.share_url;
        data.webpageUrl = getShareUrl(data.webpageUrl, data.platform);

        if (!TextUtils.isEmpty(data.webpageUrl)) {
            data.thumb = getBitmap(context, topicsBean.user.photo);
            if (data.thumb == null)
                return null;
        }
        data.buildParams(topicsBean);
        return data;
    }

    /**
     * The title is taken unchanged from the UrlBean, and description stays null.
     */
    public static WeChatShare get(UrlBean urlBean, int scene) {
        if (urlBean == null)
            return null;
        WeChatShare data = new WeChatShare(scene);
        Context context = VelnerixApp.getAppContext();

        data.title = urlBean.title;
        data.webpageUrl = getShareUrl(urlBean.url, data.platform);

        if (!TextUtils.isEmpty(data.webpageUrl)) {
            data.thumb = getBitmap(context, urlBean.imageUrl);
            if (data.thumb == null)
                return null;
        }
        data.buildParams(urlBean);
        return data;
    }

    /**
     * Falls back to the bundled logo when createBitmap returns null. Null comes back only when
     * both fail, and the factories then return null.
     */
    private static Bitmap getBitmap(Context context, String icon) {
        Bitmap bitmap = HFAndroidUtils.createBitmap(context, icon);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        }
        return bitmap;
    }
}
