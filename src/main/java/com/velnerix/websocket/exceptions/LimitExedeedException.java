package com.velnerix.websocket.exceptions;

/**
 * An exception to indicate that a size limit was exceeded
 **/
public class LimitExedeedException extends InvalidDataException {

    /**
     * Generated serialVersionUID
     */
    private static final long serialVersionUID = 6908339749836826785L;

    /**
     * Constructs an instance of LimitExedeedException with an empty detail message.
     */
    public LimitExedeedException() {
        // Both constructors pass code 2009, which differs from the 2002 used by the frame and
        // handshake exceptions.
        super( 2009 );
    }

    /**
     * Constructs an instance of LimitExedeedException with a detail message.
     * @param s
     *            the detail message.
     */
    public LimitExedeedException( String s ) {
        super( 2009, s );
    }

}
