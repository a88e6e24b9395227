/*
 * Reply envelope for a paged list of GiftBean entries.
 */
package com.velnerix.bean;

import java.util.List;

public class GiftsListResponse extends BaseResponse {
   public GiftData data;


    public class GiftData extends BaseData {
        public List<GiftBean> gifts;//[gift_1 , gift_2 , gift_3]
    }
}
