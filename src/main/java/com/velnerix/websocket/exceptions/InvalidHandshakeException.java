/*
 * Exception for a malformed handshake; every constructor passes the code 2002 to
 * InvalidDataException, together with whichever message or cause it was given.
 */
package com.velnerix.websocket.exceptions;

/**
 * Exception class which signals invalid/malformed handshakes.
 */
public class InvalidHandshakeException extends InvalidDataException {
    private static final long serialVersionUID = -1426533877490484964L;


    public InvalidHandshakeException() {
        super( 2002 );
    }

    public InvalidHandshakeException( String s, Throwable t ) {
        super( 2002, s, t );
    }

    public InvalidHandshakeException( String s ) {
        super( 2002, s );
    }

    public InvalidHandshakeException( Throwable t ) {
        super( 2002, t );
    }
}
