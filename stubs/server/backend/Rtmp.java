/*
 * Stand-in for the app's backend server (can't be had): in-memory, serves 127.0.0.1 only.
 * The live ingest. The app's RTMP writer stand-in sends no stream name (a 13-byte FLV header, then
 * FLV tags), so each live started by POST /videos gets its own listener, named in its
 * url.rtmp_publish_url; it counts the bytes and FLV tags received for that video. A reconnect lands
 * on the same listener; finishing the live closes it.
 */
package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Rtmp {
    private final Map<String, ServerSocket> listeners = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong[]> received = new ConcurrentHashMap<>(); // bytes, tags

    /** Opens the listener of this live and returns the URL to publish to. */
    String publishUrl(String videoId) {
        try {
            ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            listeners.put(videoId, ss);
            received.put(videoId, new AtomicLong[]{new AtomicLong(), new AtomicLong()});
            daemon(() -> {
                while (!ss.isClosed()) {
                    try {
                        Socket c = ss.accept();
                        daemon(() -> read(videoId, c));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            return "rtmp://127.0.0.1:" + ss.getLocalPort() + "/live/" + videoId;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(String videoId, Socket c) {
        AtomicLong[] n = received.get(videoId);
        try (DataInputStream in = new DataInputStream(c.getInputStream())) {
            byte[] header = new byte[13];
            in.readFully(header);
            if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') return;
            n[0].addAndGet(13);
            byte[] tag = new byte[11];
            while (true) {
                in.readFully(tag);
                int size = (tag[1] & 0xff) << 16 | (tag[2] & 0xff) << 8 | (tag[3] & 0xff);
                in.readFully(new byte[size + 4]); // the body and the previous-tag-size field
                n[0].addAndGet(11 + size + 4);
                n[1].incrementAndGet();
            }
        } catch (IOException e) {
            // the writer closed the stream
        }
    }

    long bytes(String videoId) {
        AtomicLong[] n = received.get(videoId);
        return n == null ? 0 : n[0].get();
    }

    long tags(String videoId) {
        AtomicLong[] n = received.get(videoId);
        return n == null ? 0 : n[1].get();
    }

    void close(String videoId) {
        ServerSocket ss = listeners.remove(videoId);
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
    }

    void stop() {
        for (String id : listeners.keySet()) close(id);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-rtmp");
        t.setDaemon(true);
        t.start();
    }
}
