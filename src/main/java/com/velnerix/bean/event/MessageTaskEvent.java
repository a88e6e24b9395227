/*
 * Carries one flag, newTask, telling whether a new task message exists.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class MessageTaskEvent extends BaseEvent {
    public boolean newTask;

    public MessageTaskEvent(boolean newTask) {
        this.newTask = newTask;
    }
}
