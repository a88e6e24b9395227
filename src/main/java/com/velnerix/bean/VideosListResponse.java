/*
 * Response that lists MediaBean videos within a data object derived from BaseData.
 */
package com.velnerix.bean;

import java.util.List;

public class VideosListResponse extends BaseResponse{
    public VideoData data;

    public class VideoData extends BaseData{
        public List<MediaBean> videos;
    }
}
