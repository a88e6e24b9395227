/*
 * Data-less event signalling that the user portrait was updated.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class PortraitUpdateEvent extends BaseEvent {
    public PortraitUpdateEvent() {
    }
}
