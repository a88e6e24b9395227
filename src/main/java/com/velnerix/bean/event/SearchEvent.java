/*
 * Carries a search keyword; the constructor stores it unchanged.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class SearchEvent extends BaseEvent {
    public String key;
    public SearchEvent(String key) {
        this.key = key;
    }
}
