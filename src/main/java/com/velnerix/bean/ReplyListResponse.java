package com.velnerix.bean;

import java.util.List;

/**
 * Reply page, with paging fields taken from BaseData.
 */
public class ReplyListResponse extends BaseResponse {
    public Data data;

    public class Data extends BaseData {
        public List<ReplyBean> replies;
    }
}
