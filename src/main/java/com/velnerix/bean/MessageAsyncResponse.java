/*
 * Reply envelope for the new-follow, new-message and new-task flags.
 */
package com.velnerix.bean;

public class MessageAsyncResponse extends BaseResponse {

    public MessageAsyncBean data;
}
