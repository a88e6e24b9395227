package com.velnerix.websocket.exceptions;

/**
 * thrown to indicate that write operations on the <code>WebSocket</code> are
 * not possible because there was no connection fully established
 */
public class WebsocketNotConnectedException extends RuntimeException {

}
