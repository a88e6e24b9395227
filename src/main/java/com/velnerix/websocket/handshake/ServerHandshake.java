package com.velnerix.websocket.handshake;

/**
 * Interface for reading access to a server handshake.
 */
public interface ServerHandshake extends Handshakedata {
    /**
     * Returns the HTTP Status-Code
     * @return the HTTP Status-Code
     */
    public short getHttpStatus();

    /**
     * Returns the HTTP Status-Message
     * @return the HTTP Status-Message
     */
    public String getHttpStatusMessage();
}
