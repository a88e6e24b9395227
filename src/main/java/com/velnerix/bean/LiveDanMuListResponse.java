/*
 * Reply envelope for a paged list of live danmu messages.
 */
package com.velnerix.bean;

import java.util.List;

public class LiveDanMuListResponse extends BaseResponse {

    public DanMuData data;

    public class DanMuData extends BaseData {

        public List<LiveDanMu> danmu;
    }
}
