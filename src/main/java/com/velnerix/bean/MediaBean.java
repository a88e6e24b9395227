/*
 * Video record for recorded, forecast and live items. It holds playback URLs, cover images,
 * counters, the author, topics, timestamps and a state string that the isState helpers compare
 * with the State_ constants. It can be built empty, from a few share fields, or from a
 * VideoObject, which marks it as recorded. Display helpers pick a cover image using fallbacks and
 * turn second counts into text through Utility.getAllTimeFormat.
 */
package com.velnerix.bean;

import android.text.TextUtils;

import com.velnerix.pojo.SRObject;
import com.velnerix.pojo.VideoObject;
import com.velnerix.util.LogTools;
import com.velnerix.util.Utility;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class MediaBean extends SRObject implements Serializable {

    public static final String TAG = MediaBean.class.getSimpleName();

    /**
     * state:vod
     * video_id
     * createTime:
     * title:test
     * duration:59
     * vv:0
     * cover:
     * snapshot:
     * online:1~1000
     * topics
     * url
     *  liked:false,
     subscribed:true,
     state:forecast,live,offline,vod
     deleted:true/false
     visible:true/false
     update_at;
     create_at;
     *
     */

    public String orientation;//":"vertical",
    public String ratio;//":"9x16",


    public String video_id;

    public String[] images;

    public UrlBean url;

    public String snapshot;

    public String cover;

    public int vv;

    /**
     * Treated as seconds, the same unit as the end_at minus publish_at difference.
     * getDuration4Show uses it only in the vod state.
     */
    public long duration;

    public int online;

    public boolean is_online;

    public String category_id;

    public String title;//":"xxx",

    public int like_count;//":234,

    public int comment_count;//":456,

    public List<TopicsBean> topics;
    public UserBean author;

    public double create_at;

    public double update_at;

    public String state;//字段值为vod,forecast,live,offline,finish

    /**
     * Compared with the current time in whole seconds, so this and the other timestamps hold epoch
     * seconds.
     */
    public double expected;//[预计]开始时间(时间戳)

    public double publish_at;//[实际]开始时间(时间戳)

    public double end_at;//[实际]结束时间(时间戳)

    public ShareBean share;

    public boolean liked;

    public boolean favored;

    public boolean subscribed;

    public String token;

    public boolean visible;

    public boolean deleted;

    //云转码相关
    public static final String State_Video = "vod";//录播
    public static final String State_Live = "live";//直播
    public static final String State_Forecast = "forecast";//预告
    public static final String State_Finish = "finish";//正在转码
    public static final String State_Offline = "offline";//直播结束
    public static final String State_Trans = "trans";//直播转录播

    /**
     *url: {
     rtmp_publish_url
     hls_url
     rtmp_url
    vod_url
     }
     */
    public static class UrlBean implements Serializable {
        /**
         * Stream and playback addresses: publish, RTMP, HLS and vod.
         */
        public String rtmp_publish_url;
        public String rtmp_url;
        public String hls_url;
        public String vod_url;
    }

    public static class ShareBean implements Serializable {
        public String mobile;

    }

    public MediaBean() {

    }

    public MediaBean(String video_id, String title, String cover, String snapshot,String share_mobile) {
        this.video_id = video_id;
        this.title = title;
        this.cover = cover;
        this.snapshot = snapshot;

        // share is created here so that share.mobile can be set. The other constructors leave
        // share null.
        this.share = new ShareBean();
        this.share.mobile = share_mobile;
    }
    public MediaBean(VideoObject video) {
        // A null video leaves every field at its default, including a null state.
        if(video != null){
            this.video_id = video.video_id;
            this.title = video.title;
            // The VideoObject counters are boxed and may be null. Each null becomes 0.
            this.duration = video.duration==null?0:video.duration;
            this.vv = video.vv==null?0:video.vv;
            this.cover = video.cover;
            this.like_count = video.like_count==null?0:video.like_count;

            // A new UserBean is filled from the flat author_ fields of the VideoObject.
            this.author = new UserBean();
            this.author.user_id = video.author_id;
            this.author.nickname = video.author_nickname;
            this.author.photo = video.author_logo;
            this.author.gender = video.author_gender == null ? 0 : video.author_gender;

            this.state = State_Video;
        }
    }

    public boolean isStateVideo() {
        // Calling equals on the constant means a null state returns false instead of throwing.
        return State_Video.equals(this.state);
    }

    public boolean isStateLive() {
        return State_Live.equals(this.state);
    }

    public boolean isStateForecast() {
        return State_Forecast.equals(this.state);
    }

    public boolean isStateFinish() {
        return State_Finish.equals(this.state);
    }

    public boolean isStateTrans() {
        return State_Trans.equals(this.state);
    }

    public boolean isOrientationVertical(){
        // The match ignores case, so VERTICAL also matches. A null orientation gives false.
        return "vertical".equalsIgnoreCase(this.orientation);
    }

    public String getCoverUrl() {
        // Falls back to snapshot when cover is null or empty. The result can still be null.
        return TextUtils.isEmpty(cover) ? snapshot : cover;
    }

    public String getCoverUrl4Share() {
        // The order is cover, then snapshot, then the author photo. author must be non-null when
        // both images are empty.
        return TextUtils.isEmpty(cover) ? (TextUtils.isEmpty(snapshot)?author.photo:snapshot) : cover;
    }

    public String getDuration4Show() {
        long d = this.duration;
        LogTools.i(TAG, "duration:" + duration);
        // For any state other than vod, the displayed length is end_at minus publish_at instead of
        // duration. For example, publish_at 1000 and end_at 1600 give 600 seconds.
        if (!isStateVideo()) {
            // An end time of zero or less means the item is still running, so the current epoch
            // second is written into end_at. This changes the bean, and later calls reuse that
            // fixed time.
            if(this.end_at<=0){
                this.end_at = new Date().getTime() / 1000;
            }
            // The long cast drops the fractional part of the double difference.
            d = (long) (this.end_at - this.publish_at);
            LogTools.i(TAG, "end_at = " + this.end_at + ";publish_at = " + publish_at + ";d = " + d);
        }

        return Utility.getAllTimeFormat(d);
    }

    public String getForecastCountdown4Show() {
        long currentTime = new Date().getTime() / 1000;
        // Seconds left until expected. For example, expected 5000 at current time 4400 gives 600,
        // and an expected time in the past gives a negative count.
        long leftCount = ((long) this.expected - currentTime);
        return Utility.getAllTimeFormat(leftCount);
    }


}
