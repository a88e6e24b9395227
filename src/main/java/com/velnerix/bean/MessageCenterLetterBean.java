package com.velnerix.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation in the message center: its newest letter and how many letters are unread.
 * Two entries are equal when they are with the same user.
 */
public class MessageCenterLetterBean {
    public MessageLetterBean last_letter;
    public int unreadCount;

    /**
     * The conversations visible to the current login, newest first, one page of them.
     */
    public static List<MessageCenterLetterBean> getCenterLetters(int pageIndex, int pageCount) {
        List<MessageCenterLetterBean> list = new ArrayList<MessageCenterLetterBean>();
        for (MessageLetterBean letter : MessageLetterBean.getLastOfEachTarget(pageIndex, pageCount)) {
            MessageCenterLetterBean bean = new MessageCenterLetterBean();
            bean.last_letter = letter;
            bean.unreadCount = MessageLetterBean.getUnreadCount(letter.getTargetId());
            list.add(bean);
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageCenterLetterBean && last_letter.getTargetId() != null
                && last_letter.getTargetId().equals(((MessageCenterLetterBean) o).last_letter.getTargetId());
    }
}
