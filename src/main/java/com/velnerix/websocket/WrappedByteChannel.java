/*
 * A ByteChannel that also reports whether pending reads or writes remain, lets callers complete
 * them, and tells whether it blocks.
 */
package com.velnerix.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLException;

public interface WrappedByteChannel extends ByteChannel {

    boolean isNeedWrite();

    void writeMore() throws IOException;

    int readMore(ByteBuffer dst) throws SSLException;

    boolean isNeedRead();

    boolean isBlocking();

}
