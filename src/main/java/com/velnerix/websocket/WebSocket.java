/*
 * Contract for sending text on, checking and closing one connection.
 */
package com.velnerix.websocket;

/**
 * One websocket connection.
 */
public interface WebSocket {
    void send(String text);

    boolean isOpen();

    void close();
}
