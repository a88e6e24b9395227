/*
 * Carries the outcome of a phone-binding (registration) attempt: a success flag, an optional
 * failure message and the auth platform involved.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;
import com.velnerix.enums.AuthPlatform;

/**
 * 绑定手机号（注册）结果 Event
 */
public class BindingResultEvent extends BaseEvent {
    /**
     * 是否成功
     */
    public boolean success;
    /**
     * 失败时的文案
     */
    public String message;

    /**
     * Defaults to AuthPlatform.none, which the two constructors without a platform argument leave
     * in place; message likewise stays null when not passed.
     */
    public AuthPlatform platform = AuthPlatform.none;

    public BindingResultEvent(boolean success) {
        this.success = success;
    }

    public BindingResultEvent(boolean success, AuthPlatform platform) {
        this.success = success;
        this.platform = platform;
    }

    public BindingResultEvent(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public BindingResultEvent(boolean success, String message, AuthPlatform platform) {
        this.success = success;
        this.message = message;
        this.platform = platform;
    }
}
