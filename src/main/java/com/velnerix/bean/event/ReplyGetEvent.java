/*
 * Names the comment whose replies are wanted; the no-argument constructor leaves commentId null.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class ReplyGetEvent extends BaseEvent {
    public String commentId;

    public ReplyGetEvent(){}

    public ReplyGetEvent(String commentId) {
        this.commentId = commentId;
    }
}
