/*
 * Wraps the base WebSocket client to forward its open, message, close and error callbacks to one
 * optional listener and to send a text heartbeat. A local isClosed flag, set by close and cleared
 * by connect, gates message delivery and is what isClosed reports, whatever the state of the
 * underlying connection.
 */
package com.velnerix.websocket;

import com.velnerix.websocket.client.WebSocketClient;
import com.velnerix.websocket.drafts.Draft;
import com.velnerix.websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetConnectedException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MagicWebSocketClient extends WebSocketClient {

    private static final String TAG = "MagicWebSocketClient";
    private static final boolean DEBUG = true;

    public MagicWebSocketClient(URI serverUri, Draft protocolDraft,
                                Map<String, String> httpHeaders, int connectTimeout)
    {
        super(serverUri, protocolDraft, httpHeaders, connectTimeout);

    }

    /**
     * Set through setConnectListener; every callback checks it for null, so with no listener
     * events are only logged.
     */
    private MagicWebSocketConnectListener mListener;


    public MagicWebSocketClient(URI serverUri, Draft protocolDraft)
    {
        super(serverUri, protocolDraft);
    }


    public MagicWebSocketClient(String serverUrl) throws URISyntaxException {
        this(new URI(serverUrl));
    }



    public MagicWebSocketClient(URI serverURI)
    {
        super(serverURI);
    }


    public void setConnectListener(MagicWebSocketConnectListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        log("onOpen....");
        if (mListener != null) {
            mListener.onOpen(handshakedata);
        }
    }


    @Override
    protected void onSendHeartBeat() {
        log("onSendHeartBeat");

        try {
            // The open check avoids sending on a closed socket, and a NotYetConnectedException is
            // still caught and only printed.
            if (getConnection().isOpen()) {
                getConnection().send("d");
            }

        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int heartBeatSeconds() {
        return 10;
    }

    /**
     * True from close() until the next connect(); while true, incoming messages are logged but not
     * passed on.
     */
    private boolean isClosed = false;

    @Override
    public void onMessage(String message) {
        if (!isClosed) {
            if (mListener != null) {
                mListener.onMessage(message);
            }
        }

        log("onMessage, isClosed->" + isClosed);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        log("onClose....");
        if (mListener != null) {
            mListener.onClose(code, reason, remote);

        }
    }


    @Override
    public void onError(Exception ex) {
        log("onError....");
        if (mListener != null) {
            mListener.onError(ex);
        }
    }

    @Override
    public void connect() {
        isClosed = false;

        log("connect");
        super.connect();
    }

    @Override
    public void close() {
        isClosed = true;

        log("close");

        // Any Throwable from the base close is printed rather than thrown, so callers never see a
        // failure from close.
        try {
            super.close();
        } catch (Throwable t) {
            log(t);
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    private static void log(String msg) {
        // DEBUG is a constant true, so every message is written at WARNING level through
        // java.util.logging under the TAG logger.
        if (DEBUG) {
            Logger.getLogger(TAG).log(Level.WARNING, msg);
        }
    }


    private static void log(Throwable t) {
        t.printStackTrace();
    }

}
