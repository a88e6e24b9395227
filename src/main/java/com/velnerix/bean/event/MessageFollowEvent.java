/*
 * Carries one flag, newFollow, saying whether a new follow message exists.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class MessageFollowEvent extends BaseEvent {
    public boolean newFollow;

    public MessageFollowEvent(boolean newFollow) {
        this.newFollow = newFollow;
    }
}
