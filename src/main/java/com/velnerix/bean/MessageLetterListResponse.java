/*
 * Wraps one conversation's letters; save stores those not yet present and returns what
 * insertIfNotExit reports.
 */
package com.velnerix.bean;

import java.util.List;

/**
 * /letters/detail: the letters from one sender, newest first.
 */
public class MessageLetterListResponse extends BaseResponse {
    public Data data;

    public class Data {
        public List<MessageLetterBean> letters;

        public boolean hasMessage() {
            // False for a null or empty list.
            return letters != null && !letters.isEmpty();
        }

        public boolean save() {
            return MessageBean.insertIfNotExit(MessageLetterBean.class, letters);
        }
    }
}
