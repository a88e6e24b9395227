package com.velnerix.bean;

import java.io.Serializable;

/**
 * Banner item. action is a search or topic path, and duration is in seconds.
 */
public class BannerBean implements Serializable {

    /**
     * action动作类型 (/v1/search?q=xx表结果页，/v1/topic/topic_id表特定专题)
     * expire_at; 过期时间
     * duration; 有效时长（秒）
     * image; 轮播水品海报
     * create_at;
     * banner_id;
     */

    public String banner_id;
    public String action;
    public String image;
    public String expire_at;
    public int duration;
    public double create_at;
}
