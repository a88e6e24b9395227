/*
 * Common reply envelope. status starts at -1, so a reply with no status counts as neither success
 * nor need-login.
 */
package com.velnerix.bean;

public class BaseResponse {

    public static final int ERROR_HAS_REGISTERED = -10004;
    public static final int ERROR_NEED_LOGIN = -10009;
    public static final int STATUS_SUCCESS = 0;

    public int status = -1;
    public String errmsg;

    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }

    public boolean isNeedLogin() {
        return status == ERROR_NEED_LOGIN;
    }
}
