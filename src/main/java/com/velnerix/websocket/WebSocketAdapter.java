package com.velnerix.websocket;

/**
 * Base of the classes that receive a connection's events (see client.WebSocketClient).
 */
public abstract class WebSocketAdapter {
}
