package com.velnerix.websocket.handshake;

/**
 * Simple dumb builder for handshakes
 */
public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {
    /**
     * Sets the Status-Code
     * @param status
     *            the new HTTP Status-Code
     */
    public void setHttpStatus( short status );

    /**
     * Sets the Status-Message
     * @param message
     *            the new HTTP Status-Message
     */
    public void setHttpStatusMessage( String message );
}
