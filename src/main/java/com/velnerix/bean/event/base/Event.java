package com.velnerix.bean.event.base;

/**
 * Anything posted on the EventBus; subscribers take an Event and check its type.
 */
public interface Event {
}
