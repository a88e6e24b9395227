/*
 * Reports a message-home result in the inherited isSuccess flag, plus whether new messages exist.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class MessageHomeEvent extends BaseEvent {
    public boolean hasNew;
    /**
     * Leaves hasNew at its default false.
     */
    public MessageHomeEvent(boolean state) {
        this.isSuccess = state;
    }
    public MessageHomeEvent(boolean state, boolean hasNew) {
        this.isSuccess = state;
        this.hasNew = hasNew;
    }
}
