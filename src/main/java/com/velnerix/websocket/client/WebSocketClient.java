/*
 * Wraps org.java_websocket's client in an anonymous subclass that passes each library callback to
 * this class's abstract handlers, turning the library's handshake into this package's
 * ServerHandshake view. Opening starts a daemon timer that calls onSendHeartBeat at the period
 * from heartBeatSeconds. Both a reported close and close() cancel that timer, so it runs only
 * between open and close. The library's own lost-connection check is off, so the subclass's
 * heartbeat is what keeps the link alive.
 */
package com.velnerix.websocket.client;

import com.velnerix.websocket.WebSocket;
import com.velnerix.websocket.WebSocketAdapter;
import com.velnerix.websocket.drafts.Draft;
import com.velnerix.websocket.handshake.ServerHandshake;

import org.java_websocket.drafts.Draft_6455;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A websocket client; org.java_websocket's client does the handshake and the framing. While the
 * connection is open, onSendHeartBeat runs every heartBeatSeconds().
 */
public abstract class WebSocketClient extends WebSocketAdapter implements WebSocket {

    private final org.java_websocket.client.WebSocketClient mClient;
    private Timer mHeartBeat;

    public WebSocketClient(URI serverURI) {
        this(serverURI, null);
    }

    public WebSocketClient(URI serverUri, Draft protocolDraft) {
        this(serverUri, protocolDraft, null, 0);
    }

    /**
     * A null draft falls back to RFC 6455 framing; null headers and a zero timeout go to the
     * library as given.
     */
    public WebSocketClient(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders, int connectTimeout) {
        mClient = new org.java_websocket.client.WebSocketClient(serverUri,
                protocolDraft == null ? new Draft_6455() : protocolDraft.getDraft(), httpHeaders, connectTimeout) {
            @Override
            public void onOpen(final org.java_websocket.handshake.ServerHandshake h) {
                // The timer is scheduled before the subclass hears onOpen, and startHeartBeat
                // first cancels any earlier timer, so a repeated open never leaves two running.
                startHeartBeat();
                // Each method of this view asks the library's handshake h at call time.
                WebSocketClient.this.onOpen(new ServerHandshake() {
                    public short getHttpStatus() {
                        return h.getHttpStatus();
                    }

                    public String getHttpStatusMessage() {
                        return h.getHttpStatusMessage();
                    }

                    public byte[] getContent() {
                        return h.getContent();
                    }

                    public Iterator<String> iterateHttpFields() {
                        return h.iterateHttpFields();
                    }

                    public boolean hasFieldValue(String name) {
                        return h.hasFieldValue(name);
                    }

                    public String getFieldValue(String name) {
                        return h.getFieldValue(name);
                    }
                });
            }

            @Override
            public void onMessage(String message) {
                WebSocketClient.this.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Cancelled before the subclass's onClose, so no heartbeat fires once it has
                // learned of the close.
                stopHeartBeat();
                WebSocketClient.this.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                WebSocketClient.this.onError(ex);
            }
        };
        mClient.setConnectionLostTimeout(0); // the heartbeat below keeps the connection alive
    }

    public abstract void onOpen(ServerHandshake handshakedata);

    public abstract void onMessage(String message);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    protected void onSendHeartBeat() {
    }

    /** Seconds between heartbeats; 0 sends none. */
    protected int heartBeatSeconds() {
        return 0;
    }

    private synchronized void startHeartBeat() {
        stopHeartBeat();
        // Multiplying by 1000L makes the product a long. For example, 30 seconds gives a 30000 ms
        // delay and period, so the first beat comes one full period after open; zero or a negative
        // value schedules nothing.
        long period = heartBeatSeconds() * 1000L;
        if (period > 0) {
            // True makes the timer thread a daemon, so it does not keep the process alive.
            mHeartBeat = new Timer("ws-heartbeat", true);
            mHeartBeat.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, not on the library's connection thread.
                    onSendHeartBeat();
                }
            }, period, period);
        }
    }

    private synchronized void stopHeartBeat() {
        if (mHeartBeat != null) {
            mHeartBeat.cancel();
            mHeartBeat = null;
        }
    }

    /** Opens the connection on a thread of its own; a client connects once. */
    public void connect() {
        mClient.connect();
    }

    public void close() {
        // The timer stops here at once rather than waiting for the library to report the close.
        stopHeartBeat();
        mClient.close();
    }

    public boolean isClosed() {
        return mClient.isClosed();
    }

    @Override
    public boolean isOpen() {
        return mClient.isOpen();
    }

    @Override
    public void send(String text) {
        mClient.send(text);
    }

    /**
     * The client is itself the WebSocket.
     */
    public WebSocket getConnection() {
        return this;
    }
}
