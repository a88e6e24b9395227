/*
 * Builds one page of the message center from stored messages. Letters and the operation entry are
 * loaded only for a logged-in user, and the operation and system entries only on page 1.
 * hasMessage reports whether any part is present.
 */
package com.velnerix.bean;

import com.velnerix.base.UserCenter;

import java.util.ArrayList;

public class MessageCenterBean {

    public MessageCenterOperationBean operation;

    public ArrayList<MessageCenterLetterBean> letters;

    public MessageCenterSystemBean system;


    public boolean hasMessage(){
        return (letters!=null && !letters.isEmpty()) || operation!=null || system!=null;
    }

    public static MessageCenterBean getCenterMessage(int pageIndex, int pageCount){
        MessageCenterBean bean = new MessageCenterBean();
        if(UserCenter.isLogin()){
            // Copied into a new ArrayList, so getCenterLetters must return a non-null collection.
            bean.letters = new ArrayList<MessageCenterLetterBean>(MessageCenterLetterBean.getCenterLetters(pageIndex, pageCount));
            if(pageIndex == 1) {
                bean.operation = MessageCenterOperationBean.getCenterOperation();
            }
        }
        // The system entry is loaded on page 1 even when logged out, so later pages carry letters
        // alone.
        if(pageIndex == 1) {
            bean.system = MessageCenterSystemBean.getCenterSystem();
        }
        return bean;
    }

    public static MessageCenterBean getCenterMessage(int pageIndex) {
        return getCenterMessage(pageIndex, MessageBean.DEFAULT_PAGE_COUNT);
    }
}
