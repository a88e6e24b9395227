/*
 * Builds a WebSocket over an existing Socket from an adapter and either one protocol draft or a
 * list of them.
 */
package com.velnerix.websocket;

import com.velnerix.websocket.drafts.Draft;

import java.net.Socket;
import java.util.List;

public interface WebSocketFactory {
    public WebSocket createWebSocket(WebSocketAdapter a, Draft d, Socket s);
    public WebSocket createWebSocket(WebSocketAdapter a, List<Draft> d,  Socket s);
}
