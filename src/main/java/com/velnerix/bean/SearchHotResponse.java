/*
 * Response body for trending search suggestions, with keyword strings, users and topics together
 * in one data object.
 */
package com.velnerix.bean;

import java.util.List;

public class SearchHotResponse extends BaseResponse {
    public SearchHotData data;

    public static class SearchHotData {
        public List<String> keywords;
        public List<UserBean> users;
        public List<TopicsBean> topics;
    }
}
