package com.velnerix.websocket.handshake;

/**
 * Simple dumb builder for handshakes
 */
public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {
    /**
     * Setter for the HTTP Request-URI to be requested
     */
    public void setResourceDescriptor( String resourceDescriptor );
}
