package app.control.launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pure relay logic. Given a 32-byte seed it builds the {@code x-relay-*} request
 * signature and issues the endpoints with {@link HttpURLConnection}. The clock and
 * the network call are the only side effects.
 */
public final class RelayCore {

  /** The hosted relay; the control.relay system property points it elsewhere (the stand-in). */
  public static final String BASE = System.getProperty("control.relay", "https://relay.example");

  /**
   * The seed is cloned, so later changes to the caller's array cannot alter the signing key.
   */
  private final byte[] seed;             // defensive copy
  private final byte[] pub;              // 32-byte raw public key

  /** Base64url raw public key. */
  public final String pubB64;

  /** Build a core from an existing 32-byte seed. */
  public RelayCore(byte[] seed) {
    this.seed = seed.clone();
    this.pub = RelayKeys.publicFromSeed(seed);
    this.pubB64 = RelayKeys.b64Url(this.pub);
  }

  /** The 32-byte raw public key. */
  public byte[] publicKey() { return pub.clone(); }

  // ---- Endpoints --------------------------------------------------------------

  /** POST /v1/devices — register this key; returns the "created" flag. */
  public boolean register() throws Exception {
    Map<String, Object> r = call("POST", "/v1/devices", "{\"pubkey\":\"" + pubB64 + "\"}");
    return RelayJson.bool(r, "created");
  }

  /** GET /v1/channels — channels we're a member of. */
  public List<ChannelInfo> listChannels() throws Exception {
    Map<String, Object> obj = call("GET", "/v1/channels", null);
    List<ChannelInfo> out = new ArrayList<ChannelInfo>();
    for (Object n : RelayJson.arr(obj.get("channels"))) {
      Map<String, Object> c = RelayJson.obj(n);
      ChannelInfo ci = new ChannelInfo();
      ci.id = RelayJson.str(c, "id");
      ci.open = RelayJson.bool(c, "open");
      ci.creator = RelayJson.str(c, "creator");
      ci.memberCount = (int) RelayJson.lng(c, "memberCount", 0);
      ci.lastSeq = RelayJson.lng(c, "lastSeq", 0);
      out.add(ci);
    }
    return out;
  }

  /** POST /v1/channels/{id}/members — add a member; returns the "added" flag. */
  public boolean addMember(String channelId, String memberB64) throws Exception {
    Map<String, Object> r = call("POST", "/v1/channels/" + encodePath(channelId) + "/members",
        "{\"pubkey\":\"" + memberB64 + "\"}");
    return RelayJson.bool(r, "added");
  }

  /** POST /v1/channels/{id}/messages — returns the assigned seq and the duplicate flag. */
  public PostResult postMessage(String channelId, String clientMsgId, String ciphertext)
      throws Exception {
    Map<String, Object> r = call("POST", "/v1/channels/" + encodePath(channelId) + "/messages",
        "{\"clientMsgId\":\"" + clientMsgId + "\",\"ciphertext\":\"" + ciphertext + "\"}");
    PostResult pr = new PostResult();
    // -1 marks a response without a seq.
    pr.seq = RelayJson.lng(r, "seq", -1);
    pr.duplicate = RelayJson.bool(r, "duplicate");
    return pr;
  }

  /** GET /v1/channels/{id}/messages?after&limit. */
  public PullResult pullMessages(String channelId, long after, int limit) throws Exception {
    Map<String, Object> r = call("GET", "/v1/channels/" + encodePath(channelId)
            + "/messages?after=" + after + "&limit=" + limit, null);
    PullResult pr = new PullResult();
    // Defaults to the requested "after", so a caller that feeds nextAfter back never moves
    // backwards when the field is missing.
    pr.nextAfter = RelayJson.lng(r, "nextAfter", after);
    for (Object n : RelayJson.arr(r.get("messages"))) {
      Map<String, Object> m = RelayJson.obj(n);
      Msg msg = new Msg();
      msg.seq = RelayJson.lng(m, "seq", 0);
      msg.sender = RelayJson.str(m, "sender");
      msg.clientMsgId = RelayJson.str(m, "clientMsgId");
      msg.ciphertext = RelayJson.str(m, "ciphertext");
      msg.createdAt = RelayJson.str(m, "createdAt");
      pr.messages.add(msg);
    }
    return pr;
  }

  // ---- Transport --------------------------------------------------------------

  /**
   * The single signed call. rawBody is the EXACT UTF-8 bytes sent (and hashed). Throws
   * {@link RelayException} on non-2xx, using the response's {@code error} and
   * {@code message} fields when present.
   */
  private Map<String, Object> call(String method, String path, String jsonBody) throws Exception {
    // A GET signs the hash of an empty byte array and sends no body.
    byte[] rawBody = jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8);
    String ts = String.valueOf(System.currentTimeMillis());
    // The signed text is method, path with its query, body hash and millisecond time, joined by
    // newlines, e.g. "GET\n/v1/channels/open%3A3/messages?after=0&limit=50\n<hex>\n<ms>". The URL
    // below is built from the same path string.
    String msg = method + "\n" + path + "\n" + RelayKeys.sha256Hex(rawBody) + "\n" + ts;
    byte[] sig = RelayKeys.sign(seed, msg.getBytes(StandardCharsets.UTF_8));
    String sigB64 = RelayKeys.b64Url(sig);

    HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(20000);
    conn.setRequestProperty("x-relay-pubkey", pubB64);
    conn.setRequestProperty("x-relay-timestamp", ts);
    conn.setRequestProperty("x-relay-signature", sigB64);
    if (jsonBody != null) {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      // These are exactly the bytes that were hashed. Re-encoding the body here would make it
      // differ from the signed hash.
      try (OutputStream os = conn.getOutputStream()) { os.write(rawBody); }
    }

    int status = conn.getResponseCode();
    boolean ok = status >= 200 && status < 300;
    // getErrorStream can return null; readAll turns that into "".
    String text = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
    Object parsed = null;
    // An unparseable body is not an error by itself. On 2xx the callers then read their default
    // values.
    try { parsed = RelayJson.parse(text); } catch (Exception ignore) { parsed = null; }
    Map<String, Object> obj = RelayJson.obj(parsed);
    if (!ok) {
      String code = RelayJson.str(obj, "error");
      String msgStr = RelayJson.str(obj, "message");
      // With no usable body, a 404 gives code "http_404" and message "Relay answered HTTP 404".
      if (code.isEmpty()) code = "http_" + status;
      if (msgStr.isEmpty()) msgStr = "Relay answered HTTP " + status;
      throw new RelayException(status, code, msgStr);
    }
    return obj;
  }

  private static String readAll(InputStream in) throws Exception {
    if (in == null) return "";
    try (InputStream s = in) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = s.read(buf)) > 0) b.write(buf, 0, n);
      // Decoding waits until all bytes are read, so a UTF-8 character split across two reads stays
      // intact.
      return b.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * Encode a channel id for use as ONE path segment. Unreserved URL chars are left
   * as-is; every other UTF-8 byte is {@code %}-escaped as two hex digits.
   */
  public static String encodePath(String s) {
    final String unreserved =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";
    StringBuilder out = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if (unreserved.indexOf(c) >= 0) {
        out.append(c);
      } else {
        // ':' becomes "%3A" ("open:3" → "open%3A3"), 'é' becomes "%C3%A9" and '€' "%E2%82%AC".
        out.append(String.format("%%%02X", b & 0xFF));
      }
    }
    return out.toString();
  }

  // ---- Result types -----------------------------------------------------------

  /** Thrown on any non-2xx; carries the relay error {@code code} and {@code http} status. */
  public static final class RelayException extends Exception {
    public final int http;
    public final String code;
    RelayException(int http, String code, String message) {
      super(message);
      this.http = http;
      this.code = code;
    }
  }

  /** A row of GET /v1/channels. */
  public static final class ChannelInfo {
    public String id = "";
    public boolean open;
    public String creator = "";
    public int memberCount;
    public long lastSeq;
  }

  /** POST /v1/channels/{id}/messages result. */
  public static final class PostResult {
    public long seq;
    public boolean duplicate;
  }

  /** GET /v1/channels/{id}/messages result. */
  public static final class PullResult {
    public final List<Msg> messages = new ArrayList<Msg>();
    public long nextAfter;
  }

  /** One pulled message. */
  public static final class Msg {
    public long seq;
    public String sender = "";
    public String clientMsgId = "";
    public String ciphertext = "";
    public String createdAt = "";
  }
}
