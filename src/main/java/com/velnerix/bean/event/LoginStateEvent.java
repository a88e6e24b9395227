/*
 * Turns an int login state into the inherited isSuccess flag.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class LoginStateEvent extends BaseEvent {

    public static final int State_Failed = 0;
    public static final int State_Success = 1;
    /***
     * @param isSuccess 1 成功；0 失败
     */
    public LoginStateEvent(int isSuccess) {
        // Only State_Failed (0) maps to false; any other value, not just State_Success (1), for
        // example 2 or -1, yields true.
        if(isSuccess == State_Failed) {
            this.isSuccess = false;
        } else {
            this.isSuccess = true;
        }
    }
}
