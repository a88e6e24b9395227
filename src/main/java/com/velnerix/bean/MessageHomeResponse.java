package com.velnerix.bean;

import java.util.List;

/**
 * /messages/home: what arrived since lrt, newest first.
 */
public class MessageHomeResponse extends BaseResponse {
    public Data data;

    public class Data {
        public List<MessageOperationBean> msgs;
        public List<MessageSystemBean> sys_msgs;
        public List<MessageLetterBean> letters;

        public boolean hasMessage() {
            return (msgs != null && !msgs.isEmpty()) || (sys_msgs != null && !sys_msgs.isEmpty())
                    || (letters != null && !letters.isEmpty());
        }

        /**
         * Stores everything. True only when operation messages were stored, which the server is
         * then told to drop.
         */
        public boolean save() {
            MessageBean.insertIfNotExit(MessageSystemBean.class, sys_msgs);
            MessageBean.insertIfNotExit(MessageLetterBean.class, letters);
            return MessageBean.insertIfNotExit(MessageOperationBean.class, msgs);
        }
    }
}
