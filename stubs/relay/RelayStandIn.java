/*
 * Stand-in for Control's hosted relay, which can't be had here: a small working replacement on
 * 127.0.0.1 that speaks what RelayCore speaks. Every request is signed with the sender's Ed25519
 * key (x-relay-pubkey, x-relay-timestamp, x-relay-signature over
 * "METHOD\nrawPath?rawQuery\nsha256hex(body)\nts"); the stand-in verifies it, keeps the
 * registered keys and the channels (creator, members, messages with a per-channel seq) in memory.
 *
 * Run: java stubs/relay/RelayStandIn.java [port]   (JDK 17 only, no libraries; default port 8787)
 */
package app.control.launcher.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RelayStandIn {
    /** Signed requests older or newer than this are refused. */
    private static final long MAX_SKEW_MS = 5 * 60_000L;

    private static final class Msg {
        long seq;
        String sender, clientMsgId, ciphertext, createdAt;
    }

    private static final class Channel {
        String creator;
        final Set<String> members = new LinkedHashSet<>();
        final List<Msg> messages = new ArrayList<>();
        final Map<String, Long> byClientId = new HashMap<>();
    }

    private final Set<String> devices = new HashSet<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new RelayStandIn().start(port);
        System.out.println("Relay stand-in on http://127.0.0.1:" + port);
    }

    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Members of a channel, for whoever runs the stand-in in-process. */
    public synchronized Set<String> members(String channelId) {
        Channel c = channels.get(channelId);
        return c == null ? new HashSet<>() : new HashSet<>(c.members);
    }

    public synchronized boolean isRegistered(String pub) {
        return devices.contains(pub);
    }

    /** Loses a device's registration, as a relay that lost its keys does. */
    public synchronized void forget(String pub) {
        devices.remove(pub);
    }

    /** The ciphertexts stored on a channel, oldest first. */
    public synchronized List<String> ciphertexts(String channelId) {
        List<String> out = new ArrayList<>();
        Channel c = channels.get(channelId);
        if (c != null) for (Msg m : c.messages) out.add(m.ciphertext);
        return out;
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String signedPath = rawPath + (rawQuery == null ? "" : "?" + rawQuery);
            String pub = header(ex, "x-relay-pubkey");
            String ts = header(ex, "x-relay-timestamp");
            String sig = header(ex, "x-relay-signature");
            if (!verify(pub, ts, sig, method + "\n" + signedPath + "\n" + sha256Hex(body) + "\n" + ts)) {
                send(ex, 401, error("bad_signature", "The request signature did not verify."));
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            String[] parts = rawPath.split("/");
            synchronized (this) {
                if (method.equals("POST") && rawPath.equals("/v1/devices")) {
                    if (!pub.equals(field(text, "pubkey"))) {
                        send(ex, 400, error("bad_request", "pubkey must be the signing key."));
                        return;
                    }
                    send(ex, 200, "{\"created\":" + devices.add(pub) + "}");
                    return;
                }
                if (!devices.contains(pub)) {
                    send(ex, 401, error("unregistered_device", "Register this key first."));
                    return;
                }
                if (method.equals("GET") && rawPath.equals("/v1/channels")) {
                    StringBuilder sb = new StringBuilder("{\"channels\":[");
                    boolean first = true;
                    for (Map.Entry<String, Channel> e : channels.entrySet()) {
                        Channel c = e.getValue();
                        if (!c.members.contains(pub)) continue;
                        if (!first) sb.append(',');
                        first = false;
                        sb.append("{\"id\":").append(quote(e.getKey()))
                                .append(",\"open\":").append(isOpen(e.getKey()))
                                .append(",\"creator\":").append(quote(c.creator))
                                .append(",\"memberCount\":").append(c.members.size())
                                .append(",\"lastSeq\":").append(c.messages.size()).append('}');
                    }
                    send(ex, 200, sb.append("]}").toString());
                    return;
                }
                if (parts.length == 5 && parts[1].equals("v1") && parts[2].equals("channels")) {
                    String id = decodePath(parts[3]);
                    channel(ex, method, parts[4], id, pub, text, rawQuery);
                    return;
                }
            }
            send(ex, 404, error("not_found", "No such endpoint."));
        } catch (Exception e) {
            try { send(ex, 500, error("internal", String.valueOf(e.getMessage()))); } catch (Exception ignored) { }
        }
    }

    private void channel(HttpExchange ex, String method, String what, String id, String pub, String body,
                         String query) throws Exception {
        Channel c = channels.get(id);
        if (c != null && !c.members.contains(pub) && !isOpen(id)) {
            send(ex, 403, error("not_member", "This key is not a member of " + id + "."));
            return;
        }
        if (method.equals("GET") && what.equals("messages")) {
            long after = longParam(query, "after", 0);
            int limit = (int) Math.max(1, Math.min(500, longParam(query, "limit", 50)));
            long next = after;
            StringBuilder sb = new StringBuilder("{\"messages\":[");
            int n = 0;
            if (c != null) for (Msg m : c.messages) {
                if (m.seq <= after || n >= limit) continue;
                if (n++ > 0) sb.append(',');
                sb.append("{\"seq\":").append(m.seq).append(",\"sender\":").append(quote(m.sender))
                        .append(",\"clientMsgId\":").append(quote(m.clientMsgId))
                        .append(",\"ciphertext\":").append(quote(m.ciphertext))
                        .append(",\"createdAt\":").append(quote(m.createdAt)).append('}');
                next = m.seq;
            }
            send(ex, 200, sb.append("],\"nextAfter\":").append(next).append('}').toString());
            return;
        }
        if (!method.equals("POST") || !(what.equals("messages") || what.equals("members"))) {
            send(ex, 404, error("not_found", "No such endpoint."));
            return;
        }
        // The first signed write to an unknown id creates the channel, its writer the creator.
        if (c == null) {
            c = new Channel();
            c.creator = pub;
            channels.put(id, c);
        }
        c.members.add(pub);   // a member already, or anyone on an open channel
        if (what.equals("members")) {
            String member = field(body, "pubkey");
            if (member.isEmpty()) {
                send(ex, 400, error("bad_request", "pubkey is required."));
                return;
            }
            send(ex, 200, "{\"added\":" + c.members.add(member) + "}");
            return;
        }
        String clientMsgId = field(body, "clientMsgId");
        String ciphertext = field(body, "ciphertext");
        if (clientMsgId.isEmpty() || ciphertext.isEmpty()) {
            send(ex, 400, error("bad_request", "clientMsgId and ciphertext are required."));
            return;
        }
        Long old = c.byClientId.get(clientMsgId);
        if (old != null) {
            send(ex, 200, "{\"seq\":" + old + ",\"duplicate\":true}");
            return;
        }
        Msg m = new Msg();
        m.seq = c.messages.size() + 1;
        m.sender = pub;
        m.clientMsgId = clientMsgId;
        m.ciphertext = ciphertext;
        m.createdAt = Instant.now().toString();
        c.messages.add(m);
        c.byClientId.put(clientMsgId, m.seq);
        send(ex, 200, "{\"seq\":" + m.seq + ",\"duplicate\":false}");
    }

    private static boolean isOpen(String id) {
        return id.startsWith("open:");
    }

    private static boolean verify(String pub, String ts, String sig, String signed) {
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) > MAX_SKEW_MS) return false;
            Signature v = Signature.getInstance("Ed25519");
            v.initVerify(publicKey(Base64.getUrlDecoder().decode(pub)));
            v.update(signed.getBytes(StandardCharsets.UTF_8));
            return v.verify(Base64.getUrlDecoder().decode(sig));
        } catch (Exception e) {
            return false;
        }
    }

    /** A raw 32-byte Ed25519 key: y little-endian, x's parity in the top bit. */
    private static PublicKey publicKey(byte[] raw) throws Exception {
        if (raw.length != 32) throw new IllegalArgumentException("key must be 32 bytes");
        boolean xOdd = (raw[31] & 0x80) != 0;
        byte[] be = new byte[32];
        for (int i = 0; i < 32; i++) be[i] = raw[31 - i];
        be[0] &= 0x7f;
        EdECPoint point = new EdECPoint(xOdd, new BigInteger(1, be));
        return KeyFactory.getInstance("Ed25519").generatePublic(new EdECPublicKeySpec(NamedParameterSpec.ED25519, point));
    }

    /** The string value of a top-level field of a small JSON object ("" when absent). */
    private static String field(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return "";
        int i = json.indexOf(':', at + name.length() + 2) + 1;
        while (i > 0 && i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i <= 0 || i >= json.length() || json.charAt(i) != '"') return "";
        StringBuilder out = new StringBuilder();
        for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) c = json.charAt(++i);
            out.append(c);
        }
        return out.toString();
    }

    private static long longParam(String query, String name, long dflt) {
        if (query == null) return dflt;
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) {
                try { return Long.parseLong(kv.substring(name.length() + 1)); } catch (NumberFormatException e) { return dflt; }
            }
        }
        return dflt;
    }

    private static String decodePath(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static String error(String code, String message) {
        return "{\"error\":" + quote(code) + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String sha256Hex(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
