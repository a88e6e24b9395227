package com.velnerix.bean;

import com.google.gson.Gson;

public class LiveAudioBean {

    /**
     * Sequence=240
     * audio;gift_200
     * author { photo,level 2, user_id: 3, username: xxx, showname, showname_aspinyin, showname_initial , }
     * create_at: 1467788557.20
     * event_id: 240
     */
    public UserBean author;
    public double create_at;
    public String event_id;
    public String audio;

    /**
     * Makes a new Gson on each call. It returns null for empty input and throws
     * JsonSyntaxException for malformed JSON.
     */
    public static LiveAudioBean parseAudioBean(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json,LiveAudioBean.class);
    }
}
