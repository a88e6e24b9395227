/*
 * Record for one recorded video, stored in the "Video" table with an auto-increment _id key and
 * persisted through SRObject's helpers. Its static queries build SQL where clauses by string
 * formatting, doubling single quotes in string values first. Every listing and counting query
 * leaves out rows whose status is SRVideoStatus.Deleted. The rest are plain field accessors and a
 * check for whether the video counts as uploaded.
 */
package com.velnerix.lfupload.pojo;

import com.velnerix.db.pojo.SRObject;
import com.velnerix.pojo.annotation.SRAutoIncrease;
import com.velnerix.pojo.annotation.SRTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@SRTable(name = "Video", primaryKey = "_id")
public class SRVideo extends SRObject implements Serializable {

    @SRAutoIncrease
    public Long _id;

    //视频宽度
    public Integer width;

    //视频高度
    public Integer height;

    public String thumbnail;

    public Integer duration;

    //视频清晰度
    public Integer quality;

    //视频描述
    public String description;

    public String path;

    public String remoteVideoId;// user video id
    public String remoteVideoThumbnail;// remote video thumbnail

    public String remoteDesc;

    //视频状态
    public Integer status;

    //视频是否已经上传
    public Boolean hasUpload;

    public String vCodec;// vcodec

    public String aCodec;// 音频编码

    public String format;

    public String share_url;

    public Date recordTime;
    public Date uploadKeyTime;
    public Date uploadTime;

    public String game_id;
    public String ownerId;// 拥有者的 UID
    public String uploadKey;
    public String appPackage;// 应用的包名

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getQuality() {
        return quality;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }

    public String getVCodec() {
        return vCodec;
    }

    public void setVCodec(String vCodec) {
        this.vCodec = vCodec;
    }

    public String getACodec() {
        return aCodec;
    }

    public void setACodec(String aCodec) {
        this.aCodec = aCodec;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote, so it's becomes it''s; null stays null, and concatenation or
        // format then writes it as the text null, which compares against the string 'null' rather
        // than SQL NULL.
        return value == null ? null : value.replace("'", "''");
    }

    public static void deleteByRemoteId(String remoteId) {
        // E.g. remoteId a'b gives the condition remoteVideoId='a''b'.
        removeByCondition(SRVideo.class, "remoteVideoId='" + escapeSql(remoteId) + "'");
    }

    public static List<SRVideo> listLocalVideos(String packageName) {
        // With package com.x the condition is appPackage='com.x' AND status!=3, ordered by _id
        // DESC so the highest ids come first.
        List<SRVideo> videos = listByCondition(SRVideo.class, String.format("appPackage='%s' AND status!=%d",
                escapeSql(packageName),
                SRVideoStatus.Deleted), "_id DESC", null);
        return videos;
    }

    public static int getLocalVideosCount(String packageName) {
        return getCountByCondition(SRVideo.class, String.format("appPackage='%s' AND status!=%d",
                escapeSql(packageName), SRVideoStatus.Deleted));
    }

    public static SRVideo getNewest(String package_name) {

        // Same filter and order as listLocalVideos, with "0,1" as the last argument; element 0 is
        // the row with the highest _id, and a null or empty result gives null.
        List<SRVideo> videos = listByCondition(SRVideo.class, String.format("appPackage='%s' AND status!=%d",
                escapeSql(package_name), SRVideoStatus.Deleted), "_id DESC", "0,1");
        if (videos != null && videos.size() > 0) {
            return videos.get(0);
        }
        return null;
    }

    public boolean isRemoteVideo() {
        // A null status, any status other than HasUploaded, or a null remoteVideoId makes this
        // false.
        return status != null && status.intValue() == SRVideoStatus.HasUploaded && remoteVideoId != null;
    }

    public String getGame_id() {
        return game_id;
    }

    public void setGame_id(String game_id) {
        this.game_id = game_id;
    }
}
