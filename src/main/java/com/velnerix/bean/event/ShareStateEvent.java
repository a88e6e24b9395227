/*
 * Reports whether sharing to the given platform succeeded, reusing ShareRespEvent's platform enum
 * rather than defining its own.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

/**
 * 微信、QQ、微博分享结果通知
 */
public class ShareStateEvent extends BaseEvent {
    public ShareRespEvent.SharePlatform platform;

    /**
     * @param isSuccess true:成功，false：失败
     */
    public ShareStateEvent(boolean isSuccess, ShareRespEvent.SharePlatform platform) {
        this.isSuccess = isSuccess;
        this.platform = platform;
    }
}
