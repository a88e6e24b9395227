package com.velnerix.websocket.framing;

import com.velnerix.websocket.exceptions.InvalidFrameException;

import java.nio.ByteBuffer;

/**
 * Interface for reading access to an frames.
 **/
public interface Framedata {

    /**
     * The constants carry no explicit wire value, so ordinal() is their only built-in number.
     * Inserting or reordering constants changes it for any code that stores or compares ordinals.
     */
    public static enum Opcode {
        CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
    }

    /**
     * Indicates, that this is the final fragment in a message.  The first
     * fragment MAY also be the final fragment.
     * @return true, if this frame is the final fragment
     */
    public boolean isFin();

    /**
     * Defines the interpretation of the "Payload data".
     * @return the opcode of this frame
     */
    public Opcode getOpcode();

    /**
     * Whether the data of this frame is transferred masked.
     * @return true, if the data is transferred masked
     */
    public boolean getTransfereMasked();

    /**
     * The Payload is the data transfered. For data frames it may consist of the
     * extension data concatenated with the application data.
     * @return returns the "Payload Data" with extension data and application data concatenated together
     */

    public ByteBuffer getPayloadData();

    /**
     * To append data to this frame
     * @param frame
     *            the frame which gets merged
     */
    public void append( Framedata frame ) throws InvalidFrameException;
}
