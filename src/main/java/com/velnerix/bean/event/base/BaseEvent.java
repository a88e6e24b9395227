/*
 * Base event that carries only whether the reported operation succeeded.
 */
package com.velnerix.bean.event.base;

public class BaseEvent implements Event {
    public boolean isSuccess;
}
