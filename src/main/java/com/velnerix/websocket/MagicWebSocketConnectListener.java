/*
 * Callbacks a client invokes for incoming messages, open, close and errors, plus a connecting
 * notice carrying a count.
 */
package com.velnerix.websocket;

import com.velnerix.websocket.handshake.ServerHandshake;

public interface MagicWebSocketConnectListener {
    void onMessage(String msgBody);

    void onOpen(ServerHandshake handshakedata);

    void onClose(int code, String reason, boolean remote);

    void onError(Exception ex);

    void onConnecting(int num);
}
