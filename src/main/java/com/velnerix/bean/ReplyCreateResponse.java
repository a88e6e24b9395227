/*
 * Response body carrying the single reply the server created.
 */
package com.velnerix.bean;

public class ReplyCreateResponse extends BaseResponse {
    public Data data;

    public class Data {
        public ReplyBean reply;
    }
}
