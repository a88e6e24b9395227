/*
 * Carries a share response for one of six platforms, with an optional OkParams bag; the
 * constructor sets only the platform.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;
import com.velnerix.network.OkParams;

public class ShareRespEvent extends BaseEvent {
    public enum SharePlatform {
        moments,
        qzone,
        qq,
        weixin,
        weibo,
        other
    }

    public SharePlatform platform;
    /**
     * Stays null unless assigned after construction.
     */
    public OkParams otherParams;

    public ShareRespEvent(SharePlatform platform) {
        this.platform = platform;
    }
}
