/*
 * Reports a letter-list load result in the inherited isSuccess flag, plus whether new letters
 * exist.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class MessageLetterListEvent extends BaseEvent {
    public boolean hasNew;
    /**
     * hasNew stays at its default false here.
     */
    public MessageLetterListEvent(boolean state) {
        this.isSuccess = state;
    }
    public MessageLetterListEvent(boolean state, boolean hasNew) {
        this.isSuccess = state;
        this.hasNew = hasNew;
    }
}
