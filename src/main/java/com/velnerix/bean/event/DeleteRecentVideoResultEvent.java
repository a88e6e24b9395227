/*
 * Reports whether deleting a recent video succeeded, through the inherited isSuccess flag.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class DeleteRecentVideoResultEvent extends BaseEvent {

    public DeleteRecentVideoResultEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
