/*
 * Response that wraps a single topic's details in its data object.
 */
package com.velnerix.bean;

public class TopicsDetailResponse extends BaseResponse{
    public TopicsData data;
    public static class TopicsData{
        public TopicsBean topic;
    }
}
