/*
 * Carries one flag telling receivers to switch long polling on or off.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class LongPollingEnableEvent extends BaseEvent {
    public boolean enable;
    public LongPollingEnableEvent(boolean enable) {
        this.enable = enable;
    }
}
