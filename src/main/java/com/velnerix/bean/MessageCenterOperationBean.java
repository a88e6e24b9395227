package com.velnerix.bean;

/**
 * The operation row of the message center: the newest operation message and the unread count.
 */
public class MessageCenterOperationBean {
    public MessageOperationBean last;
    public int unreadCount;

    /**
     * Null when no operation message is stored.
     */
    public static MessageCenterOperationBean getCenterOperation() {
        MessageOperationBean last = MessageBean.getLast(MessageOperationBean.class, "message_operation");
        if (last == null) {
            return null;
        }
        MessageCenterOperationBean bean = new MessageCenterOperationBean();
        bean.last = last;
        bean.unreadCount = MessageBean.getUnreadCount(MessageOperationBean.class);
        return bean;
    }
}
