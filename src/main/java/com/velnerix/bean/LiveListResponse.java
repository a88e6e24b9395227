package com.velnerix.bean;

import java.util.List;

public class LiveListResponse extends BaseResponse {

    //status 3默认3  2没有直播频道 1没有检察到key 重新登录

    public LiveData data;

    /**
     * Live page, with paging fields taken from BaseData.
     */
    public class LiveData extends BaseData{
        public List<MediaBean> lives;
    }
}
