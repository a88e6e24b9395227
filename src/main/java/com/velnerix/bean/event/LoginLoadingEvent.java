/*
 * Signals the start or end of a login (registration) loading phase; BindingLoadingEvent subclasses
 * it to share the same flag.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

/**
 * 登录（注册）过程 Loading Event
 */
public class LoginLoadingEvent extends BaseEvent {
    /**
     * 表示开始Loading或结束Loading
     */
    public boolean isLoading;

    /**
     * @param isLoading true：开始Loading；false：结束Loading
     */
    public LoginLoadingEvent(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
