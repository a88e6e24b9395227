/*
 * Marker event signalling that the user cancelled login; it carries no data.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class LoginUserCancelledEvent extends BaseEvent {
    public LoginUserCancelledEvent() {
    }
}
