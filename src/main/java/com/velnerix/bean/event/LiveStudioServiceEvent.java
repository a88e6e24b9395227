/*
 * Generic message from the live studio service: an event type, either finish or mike state change,
 * plus two int payloads and one object payload.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

public class LiveStudioServiceEvent extends BaseEvent {
    public static final int EventType_Finish = 0;
    public static final int EventType_MikeStateChange = 1;

    /**
     * How eventData1, eventData2 and eventObj are read depends on this type; the constructor
     * stores all four without checks.
     */
    public int eventType;
    public int eventData1;
    public int eventData2;
    public Object eventObj;

    public LiveStudioServiceEvent(int eventType, int eventData1, int eventData2, Object eventObj) {
        this.eventType = eventType;
        this.eventData1 = eventData1;
        this.eventData2 = eventData2;
        this.eventObj = eventObj;
    }
}
