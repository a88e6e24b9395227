/*
 * Response with a list of users inside a data object derived from BaseData.
 */
package com.velnerix.bean;

import java.util.List;

public class UserListResponse extends BaseResponse{
    public Data data;

    public class Data extends BaseData{
        public List<UserBean> users;
    }
}
