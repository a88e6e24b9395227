/*
 * Reply envelope for a page of comments, with paging fields from BaseData.
 */
package com.velnerix.bean;

import java.util.List;

public class CommentsListResponse extends BaseResponse {
    public Data data;

    public class Data extends BaseData {
        public List<CommentBean> comments;
    }
}
