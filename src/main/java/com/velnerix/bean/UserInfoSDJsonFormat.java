/*
 * Wraps a single user under a userInfo key for JSON conversion.
 */
package com.velnerix.bean;

public class UserInfoSDJsonFormat {
    public UserBean userInfo;

}
