/*
 * Carries the target of a reply being typed, meaning the comment, the name and id replied to, and
 * the author, and gives events value equality over that target.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class ReplyInputEvent extends BaseEvent {
    public String authorId;
    public String commentId;
    public String replyName;

    public String replyId;

    public ReplyInputEvent() {
    }

    /**
     * Leaves replyId null, so such an event equals another only if that one also lacks a replyId.
     */
    public ReplyInputEvent(String authorId, String commentId, String replyName) {
        this.authorId = authorId;
        this.commentId = commentId;
        this.replyName = replyName;
    }

    public ReplyInputEvent(String authorId, String commentId, String replyName, String replyId) {
        this.authorId = authorId;
        this.commentId = commentId;
        this.replyId = replyId;
        this.replyName = replyName;
    }

    /**
     * Two events are equal when commentId, replyId and replyName all match, nulls matching nulls;
     * authorId is ignored, and differing runtime classes never compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReplyInputEvent that = (ReplyInputEvent) o;

        if (commentId != null ? !commentId.equals(that.commentId) : that.commentId != null)
            return false;
        if (replyId != null ? !replyId.equals(that.replyId) : that.replyId != null) return false;
        return replyName != null ? replyName.equals(that.replyName) : that.replyName == null;

    }

    /**
     * Mixes the same three fields as equals with factor 31, so equal events hash alike; each null
     * field adds 0, so three nulls give 0.
     */
    @Override
    public int hashCode() {
        int result = commentId != null ? commentId.hashCode() : 0;
        result = 31 * result + (replyId != null ? replyId.hashCode() : 0);
        result = 31 * result + (replyName != null ? replyName.hashCode() : 0);
        return result;
    }
}
