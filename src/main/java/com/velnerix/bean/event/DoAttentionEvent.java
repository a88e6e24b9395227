/*
 * Carries a boolean attention state together with the id of the author it applies to.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class DoAttentionEvent extends BaseEvent {
    public boolean state;
    public String authorId;
    public DoAttentionEvent(boolean state, String authorId) {
        this.state = state;
        this.authorId = authorId;
    }
}
