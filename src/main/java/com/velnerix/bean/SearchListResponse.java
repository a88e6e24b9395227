/*
 * Response body for a search query, returning the matching users and videos.
 */
package com.velnerix.bean;

import java.util.List;

public class SearchListResponse extends BaseResponse {
    public SearchData data;

    public static class SearchData {
        public List<UserBean> users;
        public List<MediaBean> videos;
    }
}
