package com.velnerix.bean;

/**
 * Flags for new follows, messages and tasks.
 */
public class MessageAsyncBean {

    /**
     *  {
     "has_new_follow": true,
     "has_new_msg": true,
     "has_new_task": true
     }
     */

    public boolean has_new_follow;
    public boolean has_new_msg;
    public boolean has_new_task;
}
