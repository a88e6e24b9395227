package com.velnerix.bean;

import android.text.TextUtils;

import com.velnerix.pojo.annotation.SRTable;

/**
 * A system notice (table message_system). link is a CommandUtils command.
 */
@SRTable(name = "message_system", primaryKey = "msg_id")
public class MessageSystemBean extends MessageBean {
    public String title;
    public String content;
    public String image;
    public String link;

    @Override
    protected void afterQuery() {
    }

    /**
     * A notice without an owner is for everyone, logged in or not.
     */
    @Override
    protected void beforeInsert() {
        if (TextUtils.isEmpty(user_id)) {
            user_id = VALUE_DEFAULT_USER_ID;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageSystemBean && TextUtils.equals(msg_id, ((MessageSystemBean) o).msg_id);
    }
}
