/*
 * Reply envelope for a paged list of sendable gifts. It also holds available_num, the offered
 * quantity choices as strings.
 */
package com.velnerix.bean;

import java.util.ArrayList;

public class GiftSendListResponse extends BaseResponse{
    public GiftSendData data;

    public class GiftSendData extends BaseData {
        public ArrayList<GiftSendBean> gifts;
        public String[] available_num; // ["1","5","10","20","99","520","1314"],
    }
}
