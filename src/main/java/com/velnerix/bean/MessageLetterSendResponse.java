package com.velnerix.bean;

/**
 * /letters/send: the letter as the server stored it.
 */
public class MessageLetterSendResponse extends BaseResponse {
    public Data data;

    public class Data {
        public MessageLetterBean letter;

        /**
         * Marks the local letter sent under the server's id and time, so a later fetch does not
         * list it twice.
         */
        public void updateLetter(MessageLetterBean bean) {
            bean.delete();
            bean.msg_id = letter.msg_id;
            bean.create_at = letter.create_at;
            bean.state_send = 1;
            bean.insertOrUpdate();
        }
    }
}
