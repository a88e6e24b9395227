package com.velnerix.bean;

public class ReplyBean {
    public String reply_id;
    public UserBean reply_from;
    /**
     * Null when the reply answers the comment itself.
     */
    public UserBean reply_to;
    public String content;
}
