/*
 * Reply envelope for a danmu list. Unlike LiveDanMuListResponse, its Data has no paging fields.
 */
package com.velnerix.bean;

import java.util.List;

public class DanmuListResponse extends BaseResponse {

    public Data data;

    public class Data {
        public List<LiveDanMu> danmu;
    }
}
