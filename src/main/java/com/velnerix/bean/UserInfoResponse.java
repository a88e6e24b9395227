/*
 * Response that carries a user profile together with a ut string.
 */
package com.velnerix.bean;

public class UserInfoResponse extends BaseResponse{
    public Data data;
    public class Data{
       public UserBean user;
        public String ut;
    }
}
