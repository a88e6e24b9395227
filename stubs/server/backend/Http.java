/*
 * Stand-in for the app's backend server (can't be had): in-memory, serves 127.0.0.1 only.
 * A small raw-socket HTTP/1.1 server (one request per connection, then close). Raw sockets because
 * the upload host's part replies must carry the exact header line "Content-Type: application/json".
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http implements Closeable {
    static final String JSON = "application/json; charset=utf-8";
    private volatile ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-http");
        t.setDaemon(true);
        return t;
    });
    volatile Function<Req, Resp> handler;

    Http() throws IOException {
        listen(0);
    }

    /** Takes connections on this port of 127.0.0.1 (0: a free one) until close() or pause(). */
    void listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server = ss;
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    pool.execute(() -> serve(c));
                } catch (Exception e) {
                    // closed
                }
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    /** Stops taking connections, as a stopped server: connects are refused until listen(port()). */
    void pause() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void serve(Socket socket) {
        try (Socket c = socket) {
            c.setSoTimeout(60000);
            Req r = Req.read(new BufferedInputStream(c.getInputStream()));
            if (r == null) return;
            r.gone = () -> {
                try {
                    c.setSoTimeout(1);
                    return c.getInputStream().read() < 0;
                } catch (java.net.SocketTimeoutException e) {
                    return false;
                } catch (IOException e) {
                    return true;
                } finally {
                    try {
                        c.setSoTimeout(60000);
                    } catch (IOException ignored) {
                    }
                }
            };
            Resp resp = handler.apply(r);
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            resp.write(out, "HEAD".equals(r.method));
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    /** One request: query string, form, multipart fields and JSON body merged into {@link #p}. */
    static final class Req {
        String method, path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String fileName = "";
        /** Whether the client has closed its side (a long poll it gave up). */
        java.util.function.BooleanSupplier gone = () -> false;
        byte[] body = new byte[0];

        String p(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        String header(String k) {
            String v = headers.get(k.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        static Req read(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, state = 0;
            while (state < 4 && (b = in.read()) >= 0) {
                head.write(b);
                state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : (b == '\r' ? 1 : 0);
                if (head.size() > 65536) return null;
            }
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            String[] rl = lines[0].split(" ");
            if (rl.length < 2) return null;
            Req r = new Req();
            r.method = rl[0].toUpperCase(Locale.ROOT);
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) r.headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
            }
            if (r.header("transfer-encoding").toLowerCase(Locale.ROOT).contains("chunked")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) body.write(readFully(in, n));
                while (!line(in).isEmpty()) ; // trailers
                r.body = body.toByteArray();
            } else if (!r.header("content-length").isEmpty()) {
                r.body = readFully(in, Integer.parseInt(r.header("content-length")));
            }
            String target = rl[1];
            int q = target.indexOf('?');
            r.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
            if (q >= 0) form(r.p, target.substring(q + 1).replace('?', '&'));
            r.parseBody();
            return r;
        }

        private void parseBody() {
            String type = header("content-type").toLowerCase(Locale.ROOT);
            if (body.length == 0 || "PUT".equals(method) && path.startsWith("/upload/")) return;
            if (type.startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(header("content-type"));
                if (m.find()) multipart(m.group(1));
            } else if (type.contains("json") || body[0] == '{') {
                try {
                    JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                        if (!e.getValue().isJsonNull())
                            p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                } catch (RuntimeException ignored) {
                }
            } else {
                form(p, new String(body, StandardCharsets.UTF_8));
            }
        }

        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String hd = part.substring(0, h);
                String content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(hd);
                if (!name.find()) continue;
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(hd);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fn.find()) {
                    files.put(name.group(1), bytes);
                    fileName = fn.group(1);
                } else {
                    p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static void form(Map<String, String> p, String s) {
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                p.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private static String line(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int b; (b = in.read()) >= 0 && b != '\n'; ) if (b != '\r') sb.append((char) b);
            return sb.toString();
        }

        private static byte[] readFully(InputStream in, int n) throws IOException {
            byte[] b = new byte[n];
            for (int off = 0, k; off < n; off += k) {
                if ((k = in.read(b, off, n - off)) < 0) throw new EOFException();
            }
            return b;
        }
    }

    static final class Resp {
        int code = 200;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        static Resp json(JsonElement e) {
            return new Resp(JSON, e.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(int code, String type, String s) {
            Resp r = new Resp(type, s.getBytes(StandardCharsets.UTF_8));
            r.code = code;
            return r;
        }

        /** Static bytes, honouring "Range: bytes=a-b" with 206 Partial Content. */
        static Resp bytes(Req req, String type, byte[] all) {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(req.header("range"));
            Resp r;
            if (m.find() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                long from = m.group(1).isEmpty() ? Math.max(0, all.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
                long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(m.group(2)));
                if (from >= all.length || from > to) {
                    r = text(416, "text/plain", "");
                    r.headers.put("Content-Range", "bytes */" + all.length);
                    return r;
                }
                r = new Resp(type, Arrays.copyOfRange(all, (int) from, (int) to + 1));
                r.code = 206;
                r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            } else {
                r = new Resp(type, all);
            }
            r.headers.put("Accept-Ranges", "bytes");
            return r;
        }

        void write(OutputStream out, boolean head) throws IOException {
            String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 404 ? "Not Found"
                    : code == 416 ? "Range Not Satisfiable" : "Error";
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
                    .append("Content-Type: ").append(type).append("\r\n")
                    .append("Content-Length: ").append(body.length).append("\r\n");
            for (Map.Entry<String, String> e : headers.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!head) out.write(body);
        }
    }
}
