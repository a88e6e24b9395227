/*
 * Reports whether a video deletion succeeded, stored in BaseEvent's inherited isSuccess field.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class DeleteVideoResultEvent extends BaseEvent {

    public DeleteVideoResultEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
