package com.velnerix.websocket.handshake;

/**
 * Simple dumb builder for handshakes
 */
public interface HandshakeBuilder extends Handshakedata {

    /**
     * Setter for the optional binary content which appears after the handshake followed by the frames.
     * @param content
     *            any binary data or null
     */
    public void setContent( byte[] content );

    /**
     * Setter to add arbitrary key value pairs to the http header
     * @param name
     *            name of the HTTP header
     * @param value
     *            the content of the HTTP header
     */
    public void put( String name, String value );
}
