/*
 * Stand-in for the app's backend server (can't be had): in-memory, serves 127.0.0.1 only.
 * The websocket side: ws://127.0.0.1:PORT/notify/ws/videos/{video_id}. Broadcast only, no auth.
 * Server -> client frames are {"type":"online|danmu|gift|state|audio","data":...}; the client's "d"
 * heartbeat is ignored. Sec-WebSocket-Version 13 and 8 (hybi-08, same framing) are accepted.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.HandshakeState;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.HandshakeImpl1Client;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one room of open sockets for each video id, taken from the handshake path and guarded by
 * the rooms lock. Each join and each close sends the room's new size to everyone in it as an
 * "online" frame, and a joining socket also gets a "live" state frame when stateOf says so. open()
 * must be called first: it starts the server and waits up to ten seconds for onStart. Frames and
 * errors sent by clients are dropped.
 */
final class Notify extends WebSocketServer {
    private static final Pattern PATH = Pattern.compile("^/*notify/ws/videos/([^/?#]+)");
    private final Map<String, Set<WebSocket>> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    /** video_id -> state, asked when a socket joins ("live" is sent to it at once). */
    volatile Function<String, String> stateOf = id -> "";

    Notify() {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.<Draft>singletonList(new Draft8or13()));
        setReuseAddr(true);
        setDaemon(true);
        setConnectionLostTimeout(0); // its ping timer reads System.nanoTime, which Robolectric fakes
    }

    void open() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("websocket server did not start");
    }

    int count(String videoId) {
        synchronized (rooms) {
            Set<WebSocket> s = rooms.get(videoId);
            return s == null ? 0 : s.size();
        }
    }

    void broadcast(String videoId, String type, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.add("data", data);
        List<WebSocket> to;
        synchronized (rooms) {
            to = new ArrayList<>(rooms.getOrDefault(videoId, Collections.<WebSocket>emptySet()));
        }
        for (WebSocket c : to) if (c.isOpen()) c.send(o.toString());
    }

    @Override
    public void onOpen(WebSocket c, ClientHandshake h) {
        Matcher m = PATH.matcher(h.getResourceDescriptor());
        if (!m.find()) {
            c.close(1008, "unknown path");
            return;
        }
        String id = m.group(1);
        c.setAttachment(id);
        synchronized (rooms) {
            rooms.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(c);
        }
        if ("live".equals(stateOf.apply(id))) c.send("{\"type\":\"state\",\"data\":\"live\"}");
        broadcast(id, "online", new JsonPrimitive(count(id)));
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
        String id = c.getAttachment();
        if (id == null) return;
        synchronized (rooms) {
            Set<WebSocket> s = rooms.get(id);
            if (s != null) s.remove(c);
        }
        broadcast(id, "online", new JsonPrimitive(count(id)));
    }

    @Override
    public void onMessage(WebSocket c, String message) {
        // the "d" heartbeat; danmu go over REST
    }

    @Override
    public void onMessage(WebSocket c, ByteBuffer message) {
    }

    @Override
    public void onError(WebSocket c, Exception e) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** RFC 6455, also taking the hybi-08 handshake (version 8), whose key, accept and framing are the same. */
    static final class Draft8or13 extends Draft_6455 {
        @Override
        public HandshakeState acceptHandshakeAsServer(ClientHandshake h) throws InvalidHandshakeException {
            if ("8".equals(h.getFieldValue("Sec-WebSocket-Version").trim())) {
                HandshakeImpl1Client c = new HandshakeImpl1Client();
                c.setResourceDescriptor(h.getResourceDescriptor());
                for (Iterator<String> it = h.iterateHttpFields(); it.hasNext(); ) {
                    String k = it.next();
                    c.put(k, h.getFieldValue(k));
                }
                c.put("Sec-WebSocket-Version", "13");
                h = c;
            }
            return super.acceptHandshakeAsServer(h);
        }

        @Override
        public Draft copyInstance() {
            return new Draft8or13();
        }
    }
}
