/*
 * Response whose data field is a single user.
 */
package com.velnerix.bean;

public class UserBeanResponse extends BaseResponse{
    public UserBean data;
}
