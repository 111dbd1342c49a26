/*
 * Runs a push-to-talk voice and text channel over TCP: startHost opens a server that accepts
 * client sockets, and connectToHost dials a host with retries and sends a hello. Each socket is
 * wrapped in a Conn whose reader thread decodes type-length-payload frames and passes them to
 * handle. On the host, handle checks the hello's key token, grants and releases the floor, and
 * relays frames to the other greeted clients. Voice and text payloads are sealed with AES-GCM when
 * a passphrase was given. The floor owner and IV counter are shared state guarded by this object's
 * monitor, and results reach the app through Listener callbacks.
 */
package app.control.launcher;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

// The live-channel "walkie" network. One person hosts the channel (a small server on a socket);
// everyone else joins for voice/text (optionally encrypted with a channel key) with presence and
// push-to-talk floor control. The host relays audio and enforces the floor (one speaker at a time).

public class MeshNet {
    private static final String TAG = "MeshNet";
    /**
     * The host listens on this port and clients dial the same one, so both sides must agree on it.
     */
    static final int PORT = 8989;

    /**
     * Callbacks come from the server, connect and reader threads, and from the caller's thread for
     * the host's own spurts, so implementations must move UI work elsewhere themselves.
     */
    public interface Listener {
        void onMembers(List<String> names);
        void onTalker(String name);          // null = floor free
        void onVoice(byte[] payload);        // a voice frame to play
        void onSpurtEnd();
        void onText(String from, String text);
        void onChannel(String id, String name);  // channel identity learned from host
        void onState(String state);          // human-readable status line
    }

    private final String myName;
    private final Listener listener;
    private final byte[] key;                // SHA-256(passphraseUtf8), or null for an open channel
    private final byte[] sessionSalt;        // 8 random bytes, IV prefix
    /**
     * Incremented before each seal and written into the last four IV bytes, so consecutive seals
     * in this session get different IVs.
     */
    private int ivCounter = 0;
    private final String channelId;
    private final String channelName;

    private ServerSocket server;
    /**
     * Accepted connections on the host, greeted or not; copy-on-write lets reader threads remove
     * entries while relay and broadcast loops iterate.
     */
    private final List<Conn> clients = new CopyOnWriteArrayList<>();
    private volatile Conn uplink;            // client → host connection
    private volatile boolean hosting;        // startHost ran: this phone is the channel's host
    /**
     * While the host itself talks this holds the marker self; otherwise it holds the talking
     * client's Conn name. Read and written only under this object's lock.
     */
    private String floorOwner = null;        // host-authoritative: who holds the mic
    /**
     * Cleared by shutdown so the accept loop, the connect retries and every reader loop stop at
     * their next check.
     */
    private volatile boolean running;

    public MeshNet(String myName, String passphrase, String channelId, String channelName, Listener l) {
        this.myName = myName;
        this.listener = l;
        // A null or empty passphrase means an open channel; otherwise the 32-byte digest is the
        // AES-256 key itself, so every member with the same passphrase derives the same key.
        this.key = (passphrase == null || passphrase.isEmpty()) ? null : sha256(passphrase.getBytes(StandardCharsets.UTF_8));
        // Fresh per instance, so two members sealing with the same key and the same counter value
        // still produce different IVs.
        this.sessionSalt = makeSalt();
        // Null id and name become empty strings so later JSON puts and equals checks never meet
        // null.
        this.channelId = channelId == null ? "" : channelId;
        this.channelName = channelName == null ? "" : channelName;
    }

    /** The channel id (used to address text and to drop traffic that belongs to another channel). */
    public String channelId() { return channelId; }

    public boolean isKeyed() { return key != null; }

    /** Key-check token so the host refuses clients with the wrong passphrase (empty string for an open channel). */
    private String keyCheck() {
        if (key == null) return "";
        // Hashes the key bytes followed by a fixed 12-byte label, so the token proves the
        // passphrase without the key itself going over the wire; both ends derive it the same way
        // and the host compares the Base64 strings.
        byte[] buf = new byte[key.length + 12];
        System.arraycopy(key, 0, buf, 0, key.length);
        System.arraycopy("control-mesh".getBytes(StandardCharsets.UTF_8), 0, buf, key.length, 12);
        return Base64.encodeToString(sha256(buf), Base64.NO_WRAP);
    }

    /** Start hosting the channel (this phone becomes the server). */
    public void startHost() {
        running = true;
        // Set before the thread starts, so broadcastOrSend treats this phone as host even while
        // the socket is still opening.
        hosting = true;
        new Thread(() -> {
            try {
                server = new ServerSocket(PORT);
                listener.onState("Hosting — waiting for people to join");
                while (running) {
                    // Blocks until a client connects; shutdown closes the server socket, which
                    // makes accept throw and ends the loop.
                    Socket s = server.accept();
                    Conn c = new Conn(s, /*inbound*/true);
                    // Added before its reader starts so that, once its hello is handled,
                    // broadcastMembers already finds it in clients.
                    clients.add(c);
                    c.startReader();
                }
            } catch (IOException e) {
                // The running check keeps a close caused by shutdown from being reported as a
                // failure; a bind error such as a busy port is reported.
                if (running) listener.onState("Hosting failed: " + e.getMessage());
            }
        }, "mesh-server").start();
    }

    /** Join a channel hosted at hostAddr (up to 12 attempts, half a second apart). */
    public void connectToHost(InetAddress hostAddr) {
        running = true;
        new Thread(() -> {
            Exception last = null;
            // Twelve tries with a 500 ms pause give the host about six seconds to appear; running
            // is rechecked so shutdown stops the retries.
            for (int i = 0; i < 12 && running; i++) {
                try {
                    Socket s = new Socket(hostAddr, PORT);
                    listener.onState("Connected");
                    // Setting uplink makes handle treat this side as a client for every frame its
                    // reader delivers.
                    uplink = new Conn(s, /*inbound*/false);
                    // The hello must be the first frame sent, because the host discards any other
                    // frame from a connection it has not yet greeted.
                    uplink.sendHello();
                    uplink.startReader();
                    return;
                } catch (Exception e) {
                    last = e;
                    try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                }
            }
            listener.onState("Could not reach the channel host" + (last != null ? ": " + last.getMessage() : ""));
        }, "mesh-connect").start();
    }

    /** PTT down — take the floor. */
    public void beginSpurt() { broadcastOrSend(new Packet('S', jsonName())); }
    /** Encoded voice frame while the floor is held. */
    public void sendVoice(byte[] frame) {
        // From a client the host relays the frame only if this member owns the floor; nothing on
        // this side checks it.
        sendSealed('V', frame);
    }

    /** Sends a voice frame or a text, sealed with the channel key when the channel has one. */
    private void sendSealed(char type, byte[] plain) {
        byte[] pl = plain;
        if (key != null) {
            // The sealed form is 12 IV bytes, the ciphertext and a 16-byte tag, e.g. a 100-byte
            // frame becomes 128 bytes.
            pl = encrypt(plain);
            if (pl == null) return;        // encryption failed — drop the frame
        }
        broadcastOrSend(new Packet(type, pl));
    }
    /** PTT up — release the floor. */
    public void endSpurt() { broadcastOrSend(new Packet('E', new byte[0])); }
    /** Channel text message, sealed with the channel key like voice. */
    public void sendText(String text) {
        try {
            JSONObject o = new JSONObject();
            o.put("from", myName);
            o.put("text", text);
            // The channel id lets receivers bound to another channel discard the message after
            // opening it.
            o.put("channel", channelId);
            sendSealed('T', o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private byte[] jsonName() {
        // If JSON building fails, the raw name bytes go out instead, which clients then show as
        // Someone because they cannot parse them.
        try { JSONObject o = new JSONObject(); o.put("name", myName); o.put("channel", channelId);
              return o.toString().getBytes(StandardCharsets.UTF_8); }
        catch (Exception e) { return myName.getBytes(StandardCharsets.UTF_8); }
    }

    private void broadcastOrSend(Packet p) {
        // Reads the volatile uplink once so a concurrent shutdown cannot null it between the check
        // and the send.
        Conn up = uplink;
        // A client never changes floor state itself; it forwards to the host, which decides and
        // relays.
        if (up != null) {
            up.send(p);
        } else if (hosting) {
            // host: apply locally then relay
            synchronized (this) {
                // While the host talks the marker self is the owner, so any client's S is refused
                // until the host's own E clears it.
                if (p.type == 'S') floorOwner = "self";
                if (p.type == 'E') floorOwner = null;
            }
            for (Conn c : clients) c.send(p);
            // Local listener updates follow the send, so the host's screen shows the same talker
            // change the clients receive.
            if (p.type == 'S') listener.onTalker(myName);
            if (p.type == 'E') listener.onTalker(null);
        }
    }

    /**
     * Only the host ever assigns floorOwner, so on a client this always returns true.
     */
    public synchronized boolean floorFree() { return floorOwner == null; }

    public void shutdown() {
        // Cleared first so loops woken by the closing sockets exit quietly; each closed client
        // socket also ends its reader, whose cleanup runs afterwards.
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        for (Conn c : clients) c.close();
        clients.clear();
        if (uplink != null) uplink.close();
        uplink = null;
    }

    // ── Protocol handling ─────────────────────────────────────────────────────
    private void handle(Packet p, Conn from) {
        // Host role is taken from uplink being unset, not from the hosting flag.
        boolean amHost = (uplink == null);   // true when we are hosting
        if (amHost && from.inbound && !from.greeted && p.type != 'H') return;   // nothing counts before a valid hello
        switch (p.type) {
            case 'H': {  // a client announcing its name + channel key-check; host validates, then welcomes
                // A hello counts only on the host and only from an accepted socket.
                if (!amHost || !from.inbound) break;
                try {
                    JSONObject o = new JSONObject(new String(p.payload, StandardCharsets.UTF_8));
                    String theirCheck = o.optString("keycheck", "");
                    // On a keyed channel the token must match exactly; a client with another
                    // passphrase gets a different digest, receives X and is disconnected.
                    if (key != null && !keyCheck().equals(theirCheck)) {
                        from.send(new Packet('X', "Wrong channel key".getBytes(StandardCharsets.UTF_8)));
                        from.close();
                        break;
                    }
                    // An open host also turns away a client that brings a key, since that client
                    // would seal frames this side cannot open.
                    if (key == null && !theirCheck.isEmpty()) {
                        from.send(new Packet('X', "This channel is open; your key doesn't apply".getBytes(StandardCharsets.UTF_8)));
                        from.close();
                        break;
                    }
                    // This name is the identity that later floor checks compare against
                    // floorOwner.
                    from.name = o.optString("name", "Someone");
                    from.greeted = true;
                    // Tell them the channel identity before broadcasting membership.
                    try {
                        JSONObject w = new JSONObject();
                        w.put("channelId", channelId);
                        w.put("channelName", channelName);
                        w.put("keyed", key != null);
                        from.send(new Packet('W', w.toString().getBytes(StandardCharsets.UTF_8)));
                    } catch (Exception ignored) {}
                    // Sends the updated list to every greeted client, the newcomer included, and
                    // to the local listener.
                    broadcastMembers();
                } catch (Exception ignored) {}
                break;
            }
            case 'W': {  // host identity arrived on a client
                try {
                    JSONObject o = new JSONObject(new String(p.payload, StandardCharsets.UTF_8));
                    listener.onChannel(o.optString("channelId", ""), o.optString("channelName", ""));
                } catch (Exception ignored) {}
                break;
            }
            case 'X': {  // host refused us (e.g. wrong channel key) — client-side notice
                // The host closes the socket right after sending X, so this side's reader ends
                // next.
                listener.onState("Host refused: " + new String(p.payload, StandardCharsets.UTF_8));
                break;
            }
            case 'S': {  // spurt request
                String who = myName;
                if (amHost) {
                    synchronized (this) {
                        // The claim and its relay happen together under the lock; the claim uses
                        // the hello name, which later E and V frames from this connection must
                        // match.
                        if (floorOwner == null) { floorOwner = from.name; who = from.name; relay(p, from); }
                        else return;   // deny: floor busy (client just sees no 'talker' change)
                    }
                    listener.onTalker(who);
                } else {
                    // On a client the talker's name comes from the payload, falling back to
                    // Someone if it cannot be parsed.
                    try { JSONObject o = new JSONObject(new String(p.payload, StandardCharsets.UTF_8));
                          who = o.optString("name", "Someone"); } catch (Exception ignored) { who = "Someone"; }
                    listener.onTalker(who);
                }
                break;
            }
            case 'E': {  // spurt end / release
                if (amHost) {
                    // Only the current owner can release; an E from anyone else is dropped with no
                    // relay and no callback.
                    synchronized (this) { if (from.name.equals(floorOwner)) floorOwner = null; else return; }
                    relay(p, from);
                }
                // A client applies the release it receives without checking, as the host has
                // already filtered it.
                listener.onTalker(null);
                listener.onSpurtEnd();
                break;
            }
            case 'V': {  // voice frame
                if (amHost) {
                    // Audio from anyone but the floor owner is dropped before relay.
                    synchronized (this) { if (!from.name.equals(floorOwner)) return; } // drop non-talker audio
                    // The host relays the still-sealed payload, so it never re-encrypts for the
                    // other clients.
                    relay(p, from);
                }
                byte[] pl = p.payload;
                // Frames that fail to open, from a wrong key or a damaged tag, are dropped without
                // a callback.
                if (key != null) { pl = decrypt(pl); if (pl == null) return; }
                listener.onVoice(pl);
                break;
            }
            case 'T': {  // text
                // Texts are relayed whatever the floor state and before parsing, so the host
                // forwards even ones it cannot read.
                if (amHost) relay(p, from);
                try {
                    // Sealed texts are opened; a plain one, as earlier versions send, is read as is.
                    byte[] pl = p.payload;
                    byte[] opened = key != null ? decrypt(pl) : null;
                    if (opened != null) pl = opened;
                    JSONObject o = new JSONObject(new String(pl, StandardCharsets.UTF_8));
                    // A missing or empty channel field is accepted as belonging here.
                    String ch = o.optString("channel", "");
                    if (!ch.isEmpty() && !ch.equals(channelId)) break;   // message for another channel
                    listener.onText(o.optString("from", "Someone"), o.optString("text", ""));
                } catch (Exception ignored) {}
                break;
            }
            case 'M': {  // presence member list
                try {
                    JSONObject o = new JSONObject(new String(p.payload, StandardCharsets.UTF_8));
                    JSONArray arr = o.optJSONArray("members");
                    List<String> names = new ArrayList<>();
                    // A missing array still calls onMembers, with an empty list.
                    if (arr != null) for (int i = 0; i < arr.length(); i++) names.add(arr.optString(i));
                    listener.onMembers(names);
                } catch (Exception ignored) {}
                break;
            }
        }
    }

    private void relay(Packet p, Conn from) {
        // The sender never gets its own frame back, and connections without an accepted hello get
        // nothing.
        for (Conn c : clients) if (c != from && c.greeted) c.send(p);
    }

    private void broadcastMembers() {
        // The host lists itself first, then greeted clients in accept order; e.g. the host with
        // two greeted clients and one still before its hello gives three names.
        List<String> names = new ArrayList<>();
        names.add(myName);
        for (Conn c : clients) if (c.greeted) names.add(c.name);
        // Also called from reader cleanup when a member leaves, so the host's own list updates on
        // join and leave.
        listener.onMembers(names);
        try {
            JSONObject o = new JSONObject();
            JSONArray arr = new JSONArray();
            for (String n : names) arr.put(n);
            o.put("members", arr);
            Packet p = new Packet('M', o.toString().getBytes(StandardCharsets.UTF_8));
            for (Conn c : clients) if (c.greeted) c.send(p);
        } catch (Exception ignored) {}
    }

    // ── Crypto (AES-256-GCM) ──────────────────────────────────────────────────
    private byte[] encrypt(byte[] pt) {
        try {
            byte[] iv = new byte[12];
            int c;
            synchronized (this) { c = ++ivCounter; }   // voice and text seal on different threads
            // The counter fills IV bytes 8 to 11 high byte first, e.g. counter 258 gives 0, 0, 1,
            // 2; the salt fills bytes 0 to 7 on the next line.
            iv[8] = (byte) (c >> 24); iv[9] = (byte) (c >> 16); iv[10] = (byte) (c >> 8); iv[11] = (byte) c;
            System.arraycopy(sessionSalt, 0, iv, 0, 8);
            Cipher cpr = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, which GCM appends to the ciphertext, so the output is the plaintext
            // length plus 16.
            cpr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] ct = cpr.doFinal(pt);
            byte[] out = new byte[12 + ct.length];
            System.arraycopy(iv, 0, out, 0, 12);
            System.arraycopy(ct, 0, out, 12, ct.length);
            return out;
        } catch (Exception e) { return null; }
    }
    private byte[] decrypt(byte[] in) {
        try {
            // Input shorter than an IV plus one byte returns null here; input too short to hold
            // the tag fails in doFinal and also returns null.
            if (in.length < 13) return null;
            byte[] iv = new byte[12]; System.arraycopy(in, 0, iv, 0, 12);
            Cipher cpr = Cipher.getInstance("AES/GCM/NoPadding");
            cpr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // The IV is read from the frame itself, so the receiver keeps no counter state; a tag
            // mismatch throws and yields null.
            return cpr.doFinal(in, 12, in.length - 12);
        } catch (Exception e) { return null; }
    }
    private static byte[] makeSalt() { byte[] s = new byte[8]; new SecureRandom().nextBytes(s); return s; }
    private static byte[] sha256(byte[] b) { try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { return new byte[32]; } }

    // ── Framing ───────────────────────────────────────────────────────────────
    private static final class Packet {
        /**
         * type is written to the wire as a single byte.
         */
        final char type; final byte[] payload;
        Packet(char t, byte[] p) { type = t; payload = p; }
    }

    private class Conn {
        final Socket socket;
        final boolean inbound;
        final DataOutputStream out;
        /**
         * Stays Someone until an accepted hello supplies a name.
         */
        String name = "Someone";
        /**
         * Set only by the host after accepting a hello; relay and member lists skip connections
         * where it is false.
         */
        boolean greeted;
        Conn(Socket s, boolean inbound) throws IOException {
            this.socket = s; this.inbound = inbound;
            this.out = new DataOutputStream(s.getOutputStream());
        }
        /**
         * Sends the name and key token; the token is empty on an open channel, which an open host
         * requires.
         */
        void sendHello() { try { JSONObject o = new JSONObject(); o.put("name", myName); o.put("keycheck", keyCheck());
                               send(new Packet('H', o.toString().getBytes(StandardCharsets.UTF_8))); } catch (Exception ignored) {} }
        /**
         * Synchronized so voice, relays and member broadcasts never interleave bytes on one
         * socket; a write failure closes the socket, which makes that connection's blocked reader
         * throw and finish.
         */
        synchronized void send(Packet p) {
            try {
                out.writeByte(p.type);
                // The length is written as 16 bits and read back unsigned, allowing payloads up to
                // 65535 bytes.
                out.writeShort(p.payload.length);
                out.write(p.payload);
                out.flush();
            } catch (IOException e) { close(); }
        }
        void startReader() {
            new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (running) {
                        // At end of stream readByte throws EOFException, which leaves the loop
                        // through the IOException catch.
                        int type = in.readByte();
                        int len = in.readUnsignedShort();
                        byte[] payload = new byte[len];
                        // readFully blocks until the whole payload is in, so the next read starts
                        // on a frame boundary.
                        in.readFully(payload);
                        // handle runs on this reader thread, so a slow listener delays further
                        // frames from this connection.
                        handle(new Packet((char) type, payload), Conn.this);
                    }
                } catch (IOException ignored) {
                } finally {
                    // Runs on shutdown, end of stream or error; for an accepted client it drops
                    // the member, rebroadcasts the list and frees the floor if they held it.
                    close();
                    if (inbound) {
                        clients.remove(this); broadcastMembers();
                        boolean held;
                        // Checked and cleared under the same MeshNet lock the floor code in handle
                        // uses.
                        synchronized (MeshNet.this) { held = name.equals(floorOwner); if (held) floorOwner = null; }
                        // A talker who leaves mid-spurt releases the floor for everyone.
                        if (held) { relay(new Packet('E', new byte[0]), this); listener.onTalker(null); listener.onSpurtEnd(); }
                    }
                }
            }, "mesh-conn").start();
        }
        void close() { try { socket.close(); } catch (IOException ignored) {} }
    }
}
