/*
 * Reports whether sending a private letter succeeded via the inherited isSuccess flag.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class MessageLetterSendEvent extends BaseEvent {
    public MessageLetterSendEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
