/*
 * Response that wraps a list of topics inside its data object.
 */
package com.velnerix.bean;

import java.util.ArrayList;

public class TopicsListResponse extends BaseResponse{
    public TopicsListData data;

    public static class TopicsListData{
        public ArrayList<TopicsBean> topics;
    }

}
