package com.velnerix.websocket.exceptions;

/**
 * Exception class which signals that there is an invalid/malformed frame received.
 */
public class InvalidFrameException extends InvalidDataException {

    private static final long serialVersionUID = -9016496369828887591L;

    /**
     * All four constructors pass the same code 2002 to the parent, whatever message or cause is
     * given.
     */
    public InvalidFrameException() {
        super( 2002 );
    }

    public InvalidFrameException( String s ) {
        super( 2002, s );
    }

    public InvalidFrameException( Throwable t ) {
        super( 2002, t );
    }

    public InvalidFrameException( String s, Throwable t ) {
        super( 2002, s, t );
    }
}
