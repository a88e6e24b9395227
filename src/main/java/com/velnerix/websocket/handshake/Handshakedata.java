package com.velnerix.websocket.handshake;

import java.util.Iterator;

/**
 * Interface for reading access to an handshake message.
 **/
public interface Handshakedata {
    /**
     * The content of the body as specified in http1.1
     * @return part of the body which is not the http-header
     */
    public byte[] getContent();

    /**
     * Iterator to go through all available http header fields.
     * @return An Iterator which gives you access to the http header field names.
     */
    public Iterator<String> iterateHttpFields();

    /**
     * With this function you can test for the availability of a specific http header field name
     * @param name
     *            the http header field. e.g. Host
     * @return true, if the specified field name is available. false, else.
     */
    public boolean hasFieldValue( String name );

    /**
     * You can use this getter to retrieve the value for the corresponding http header field.
     * @param name
     *            the http header field. e.g. Host
     * @return value the corresponding value of the http header fields
     */
    public String getFieldValue( String name );
}
