/*
 * Holds the Weibo share fields taken from a MediaBean, TopicsBean or UrlBean and turns them into
 * an SDK request on demand. The factories only record strings and params. The image is loaded,
 * size-capped and made into a thumbnail each time getRequest runs. One request carries a text
 * object (the title), an image object and a webpage object whose link passes through getShareUrl
 * for the weibo platform.
 */
package com.velnerix.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;
import com.vorbisdemo.R;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.util.HFAndroidUtils;
import com.velnerix.util.ImageUitls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WeiBoShare extends Share {

    private String imageUrl;
    private String title;
    private String description;
    private String webpageUrl;
    /**
     * 2 MiB, that is 2,097,152 bytes. Larger bitmaps are recompressed before sending.
     */
    public static final long IMAGE_MAX_SIZE_B = 1024 * 1024 * 2;

    private WeiBoShare() {
        platform = ShareRespEvent.SharePlatform.weibo;
    }

    /**
     * Each call reloads the bitmap and makes a new transaction id.
     */
    public SendMultiMessageToWeiboRequest getRequest() {
        return getMultiRequest();
    }

    private SendMultiMessageToWeiboRequest getMultiRequest() {
        Context context = VelnerixApp.getAppContext();
        // One bitmap serves both the image object and the webpage thumbnail.
        Bitmap bitmap = getBitmap(context, imageUrl);
        WeiboMultiMessage msg = new WeiboMultiMessage();
        msg.textObject = getTextObj();
        msg.imageObject = getImageObj(bitmap);
        msg.mediaObject = getWebpageObj(bitmap);
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction id is the current time in milliseconds, so two requests built in the
        // same millisecond share an id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = msg;
        return request;
    }

    /**
     * Title, description and schema all take the description field. The link is rewritten for the
     * platform here at request time, not in the factories.
     */
    private WebpageObject getWebpageObj(Bitmap bitmap) {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = description;
        mediaObject.description = description;
        mediaObject.schema = description;
        // recycle is false, so the full bitmap already placed in the image object stays usable.
        mediaObject.thumbData = getBitmapThumbBytes(bitmap, false);
        mediaObject.actionUrl = getShareUrl(webpageUrl, platform);
        mediaObject.defaultText = VelnerixApp.getAppContext().getString(R.string.app_name);
        return mediaObject;
    }

    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // The post text is the title, which every factory sets from the share title resource.
        textObject.text = title;
        return textObject;
    }

    private ImageObject getImageObj(Bitmap image) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(image);
        return imageObject;
    }

    /**
     * Dispatches on runtime type. Null or an unsupported type gives null.
     */
    public static WeiBoShare get(Object sobj) {
        WeiBoShare data = null;
        if (sobj instanceof MediaBean) {
            MediaBean videoData = (MediaBean) sobj;
            data = get(videoData);
        } else if (sobj instanceof TopicsBean) {
            TopicsBean topicsData = (TopicsBean) sobj;
            data = get(topicsData);
        } else if (sobj instanceof UrlBean) {
            UrlBean urlData = (UrlBean) sobj;
            data = get(urlData);
        }
        return data;
    }

    /**
     * The image is stored only as a URL here, and loading waits until getRequest.
     */
    public static WeiBoShare get(MediaBean mediaBean) {
        if (mediaBean == null)
            return null;
        WeiBoShare data = new WeiBoShare();
        Context context = VelnerixApp.getAppContext();
        data.title = context.getResources().getString(com.velnerix.huangfeng.R.string._share_title);
        data.description = getMediaSummary(mediaBean);
        data.webpageUrl = mediaBean.share.mobile;
        data.imageUrl = mediaBean.getCoverUrl4Share();
        data.buildParams(mediaBean);
        return data;
    }

    public static WeiBoShare get(TopicsBean topicsBean) {
        if (topicsBean == null)
            return null;
        WeiBoShare data = new WeiBoShare();
        Context context = VelnerixApp.getAppContext();
        data.title = context.getResources().getString(com.velnerix.huangfeng.R.string._share_title);
        data.description = context.getString(com.velnerix.huangfeng.R.string._share_summary_topics, topicsBean.getTitle());
        data.webpageUrl = topicsBean.share.share_url;
        data.imageUrl = topicsBean.user.photo;
        data.buildParams(topicsBean);
        return data;
    }

    /**
     * The UrlBean title becomes the description, while the post text keeps the resource title.
     */
    public static WeiBoShare get(UrlBean urlBean) {
        if (urlBean == null)
            return null;
        WeiBoShare data = new WeiBoShare();
        Context context = VelnerixApp.getAppContext();
        data.title = context.getResources().getString(com.velnerix.huangfeng.R.string._share_title);
        data.description = urlBean.title;
        data.webpageUrl = urlBean.url;
        data.imageUrl = urlBean.imageUrl;
        data.buildParams(urlBean);
        return data;
    }

    /**
     * The bundled logo replaces a failed load. Only when the measured size exceeds
     * IMAGE_MAX_SIZE_B is the bitmap recompressed toward that limit.
     */
    private Bitmap getBitmap(Context context, String image) {
        Bitmap bitmap = HFAndroidUtils.createBitmap(context, image);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), com.velnerix.huangfeng.R.drawable.logo);
        }
        if (bitmap != null && ImageUitls.getBitmapSize(bitmap) > IMAGE_MAX_SIZE_B) {
            bitmap = ImageUitls.compressQualityImage(bitmap, IMAGE_MAX_SIZE_B);
        }
        return bitmap;
    }

    // Draws the top-left square of the bitmap scaled into an 80x80 JPEG thumbnail.
    private static byte[] getBitmapThumbBytes(Bitmap bitmap, boolean recycle) {
        // RGB_565 has no alpha channel, and the square thumbnail is always 80 by 80 pixels.
        final int THUMB_SIZE = 80;
        Bitmap thumbBmp = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumbBmp);
        int width;
        int height;
        // The shorter side sets the square. For example, a 300x200 bitmap gives a 200x200 source
        // at the origin, scaled to 80x80.
        if (bitmap.getHeight() > bitmap.getWidth()) {
            width = bitmap.getWidth();
            height = bitmap.getWidth();
        } else {
            width = bitmap.getHeight();
            height = bitmap.getHeight();
        }
        Rect srcRect = new Rect(0, 0, width, height);
        Rect dstRect = new Rect(0, 0, THUMB_SIZE, THUMB_SIZE);
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);

        // The source is recycled only on request. The thumbnail is always recycled after
        // compression, because the returned bytes no longer depend on it.
        if (recycle)
            bitmap.recycle();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 100 into memory. Closing a ByteArrayOutputStream has no effect on the
        // bytes already taken.
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        thumbBmp.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
