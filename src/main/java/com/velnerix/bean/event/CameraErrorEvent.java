/*
 * Reports a camera failure as an int state code, meant to be one of the two State_ constants; the
 * constructor does not check it.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class CameraErrorEvent extends BaseEvent {
    public static final int State_Open_Error = 0;
    public static final int State_Connect_Error = 1;

    public int state;

    public CameraErrorEvent(int state) {
        this.state = state;
    }
}
