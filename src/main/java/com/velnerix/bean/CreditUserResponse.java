/*
 * Reply envelope carrying a user's balances in data, plus a nested paged gift-list type.
 */
package com.velnerix.bean;

import java.util.ArrayList;

public class CreditUserResponse extends BaseResponse {

    public CreditUserBean data;

    public class GiftSendData extends BaseData {
        public ArrayList<GiftSendBean> gifts;
    }
}
