package com.velnerix.bean;

/**
 * The system row of the message center: the newest notice and the unread count.
 */
public class MessageCenterSystemBean {
    public MessageSystemBean last;
    public int unreadCount;

    /**
     * Null when no notice is stored.
     */
    public static MessageCenterSystemBean getCenterSystem() {
        MessageSystemBean last = MessageBean.getLast(MessageSystemBean.class, "message_system");
        if (last == null) {
            return null;
        }
        MessageCenterSystemBean bean = new MessageCenterSystemBean();
        bean.last = last;
        bean.unreadCount = MessageBean.getUnreadCount(MessageSystemBean.class);
        return bean;
    }
}
