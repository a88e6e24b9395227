package com.velnerix.websocket.handshake;

/**
 * Adds only the request URI to the header and content access inherited from Handshakedata.
 */
public interface ClientHandshake extends Handshakedata {
    /**
     * Returns the HTTP Request-URI class as required by the WebSocket Protocol
     * @return returns the HTTP Resource-REQUEST descriptor
     */
    public String getResourceDescriptor();
}
