package com.velnerix.bean;

import com.google.gson.Gson;

public class LiveGiftBean {




    /**
     * user_id:"3","5"
     * gift_image:
     * event_id: 240
     * username: xxx
     * create_at: 1467188835.20
     * gift_num: 1
     * author {photo:
     * thumb_avatar:
     * user_id: "3"
     * user_id: "5"
     * username"
     * nickname:
     * showname:
     * showname_aspinyin:.
     * showname_initial .
     * } create_at: 1467788557.20
     * gift_name: 永远的神
     */
    public UserBean author;

    public double create_at;

    public String gift_name;

    public int gift_num;

    public String gift_image;
    public String event_id;

    public String user_id;

    public String username;

    /**
     * Returns null for empty input and throws JsonSyntaxException for malformed JSON.
     */
    public static LiveGiftBean parseGiftBean(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, LiveGiftBean.class);
    }
}
