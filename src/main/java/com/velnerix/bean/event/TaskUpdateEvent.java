/*
 * Marker event signalling a task update; it carries no fields.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class TaskUpdateEvent extends BaseEvent {
    public TaskUpdateEvent() {
    }
}
