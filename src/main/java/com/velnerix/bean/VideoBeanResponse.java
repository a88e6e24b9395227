/*
 * Response whose data field is a single MediaBean.
 */
package com.velnerix.bean;

public class VideoBeanResponse extends BaseResponse{
    public MediaBean data;
}
