/*
 * Signals the start or end of loading during binding, reusing LoginLoadingEvent's isLoading flag
 * unchanged.
 */
package com.velnerix.bean.event;

public class BindingLoadingEvent extends LoginLoadingEvent {
    /**
     * @param isLoading true：开始Loading；false：结束Loading
     */
    public BindingLoadingEvent(boolean isLoading) {
        super(isLoading);
    }
}
