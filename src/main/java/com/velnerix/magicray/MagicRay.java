package com.velnerix.magicray;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The "ray" relay for RTMP: it listens on 127.0.0.1 at its port and forwards each connection, both
 * ways, to the alternative host (the RTMP host when none is set) at the same port. It relays over
 * TCP; the UDP bit rate is not used.
 */
public class MagicRay {
    private static final String TAG = "MagicRay";

    private final int port;
    private String upstreamHost;
    private ServerSocket server;

    public MagicRay(int port) {
        this.port = port;
    }

    public void configure(String alterHost, String rtmpHost, int udpBitrate) {
        upstreamHost = alterHost != null ? alterHost : rtmpHost;
    }

    /** Starts listening; returns at once, the relay runs on its own threads. */
    public synchronized void run() {
        try {
            server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "can't listen on " + port + ": " + e);
            return;
        }
        final ServerSocket listening = server;
        new Thread(TAG) {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = listening.accept();
                        Socket upstream;
                        try {
                            upstream = new Socket(upstreamHost, port);
                        } catch (IOException e) {
                            Log.w(TAG, "upstream " + upstreamHost + ":" + port + ": " + e);
                            try {
                                client.close();
                            } catch (IOException ignored) {
                                // already closed
                            }
                            continue;
                        }
                        pump(client, upstream);
                        pump(upstream, client);
                    }
                } catch (IOException e) {
                    Log.i(TAG, "relay ended: " + e);
                }
            }
        }.start();
    }

    public synchronized void release() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
            server = null;
        }
    }

    private static void pump(final Socket from, final Socket to) {
        new Thread(TAG + "-pump") {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    // either side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }.start();
    }
}
