package com.velnerix.websocket.framing;

import com.velnerix.websocket.exceptions.InvalidDataException;

import java.nio.ByteBuffer;

/**
 * Interface for frame types, which provide write access for their members
 **/
public interface FrameBuilder extends Framedata {
    /**
     * Indicates that this is the final fragment in a message.  The first
     * fragment MAY also be the final fragment.
     * @param fin
     *            true, if this frame is the final fragment
     */
    public void setFin( boolean fin );

    /**
     * Defines the interpretation of the "Payload data".
     * @param optcode
     *            the new optcode
     */
    public void setOptcode( Opcode optcode );

    /**
     * Set the payload
     * @param payload
     *            the new payload
     */
    public void setPayload( ByteBuffer payload ) throws InvalidDataException;

    /**
     * Set the transfereMasked flag - says whether the data is transferred masked or not.
     * @param transferemasked
     *            true, if the data is transferred masked
     */
    public void setTransferemasked( boolean transferemasked );
}
