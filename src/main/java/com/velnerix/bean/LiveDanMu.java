package com.velnerix.bean;

import com.google.gson.Gson;

public class LiveDanMu {


    //type 系统消息暂无
    /**
     * text("text")
     * system_toast("系统toast")
     * system_danmu("系统弹幕")
     * alert("警告提示")
     * danmu_id :
     video_id :
     author : {
     user_id :
     username : 明天
     nickname : 什么
     display_avatar :
     user_id :
     }
     data :
     create_at : 1464683297
     */

    public UserBean author;

    public double create_at;

    public double rtime;

    /**
     * Matches one of the TYPE_DANMU_ constants.
     */
    public String kind;

    public String data;

    public String danmu_id;

    public String video_id;

    //System Toast{提示内容}
    public static final String TYPE_DANMU_SYSTEM_TOAST = "system_toast";
    //Welcome{用户名}进入了房间
    public static final String TYPE_DANMU_SYSTEM_WELCOME = "welcome";
    //用户弹幕直播默认格式
    public static final String TYPE_DANMU_TEXT = "text";

    public LiveDanMu() {
    }

    /**
     * Builds a local message, such as a welcome or a toast, without parsing any JSON.
     */
    public LiveDanMu(String kind, String data) {
        this.kind = kind;
        this.data = data;
    }

    /**
     * Returns null for empty input and throws JsonSyntaxException for malformed JSON.
     */
    public static LiveDanMu parseLiveDanmu(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, LiveDanMu.class);
    }
}
