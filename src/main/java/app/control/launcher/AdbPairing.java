package app.control.launcher;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * ADB wireless pairing from Control itself. The user types the phone's pairing code into Control,
 * which connects to the phone's pairing service and completes the pairing.
 *
 * <pre>
 *   1. TLS 1.3 with mutual certificates.
 *   2. Keying material exported from the session ("adb-label", no context, 64 bytes).
 *   3. SPAKE2 password = code UTF-8 ‖ exported key material.
 *   4. SPAKE2 messages, framed as version byte, type byte, 4-byte big-endian length, payload.
 *   5. 8192-byte PeerInfo blocks sealed with the SPAKE2-derived key: ours carries the ADB public
 *      key (see AndroidPubkey), NUL-terminated; the phone answers with its device GUID.
 * </pre>
 *
 * Each stage is reported so a failure says where it stopped.
 */
public final class AdbPairing {

    /** Outcome plus the failed stage and a plain-English reason. */
    public static final class Result {
        public boolean success;
        public String failedStage = "";
        public String error = "";
        /** The phone's device GUID, or empty. */
        public String deviceGuid = "";
    }

    /** Progress tick: stage name, whether it succeeded, and a detail line. */
    public interface Listener {
        void onStage(String stage, boolean ok, String detail);
    }

    // Stage names reported to the listener.
    public static final String STAGE_TLS = "Secure session established";
    public static final String STAGE_SPAKE = "SPAKE2 exchange";
    public static final String STAGE_IDENTITY = "Identity accepted";

    private static final int TYPE_SPAKE2_MSG = 0;
    private static final int TYPE_PEER_INFO = 1;
    private static final int PEER_INFO_SIZE = 8192;   // type byte + 8191-byte blob
    /**
     * Caps incoming payloads. The sealed 8192-byte PeerInfo must come in under it.
     */
    private static final int MAX_PAYLOAD = 16384;

    private AdbPairing() {}

    public static Result pair(Context ctx, InetAddress host, int port, String code,
                              Listener listener) {
        try {
            return pair(AdbKeyStore.keyPair(ctx), AdbKeyStore.certificate(ctx).getEncoded(),
                    host, port, code, listener);
        } catch (Exception e) {
            // This is NOT the phone refusing the code — it is OUR key failing to load, and none of
            // the other stages would ever get a reason for that.
            Result r = new Result();
            // Nothing has connected yet, so a key-load failure is reported under the first stage.
            r.failedStage = STAGE_TLS;
            r.error = "Control's ADB key could not be loaded: " + e.getClass().getSimpleName();
            emit(listener, STAGE_TLS, false, r.error);
            return r;
        }
    }

    public static Result pair(KeyPair keyPair, byte[] certDer,
                              InetAddress host, int port, String code, Listener listener) {
        Result result = new Result();

        Socket socket = null;
        TlsClientProtocol tls = null;
        String stage = STAGE_TLS;
        try {
            socket = new Socket();
            // A connect that takes over 10 s, or a single read that waits over 20 s, ends as a
            // timeout reported as "stopped answering".
            socket.connect(new InetSocketAddress(host, port), 10_000);
            socket.setSoTimeout(20_000);

            BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
            PairingTlsClient client = new PairingTlsClient(crypto, keyPair, certDer);
            tls = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream());
            tls.connect(client);

            byte[] exported = client.exportedKeyMaterial();
            // Null here means the handshake hook never stored anything, and the exporter was asked
            // for exactly 64 bytes.
            if (exported == null || exported.length != 64) {
                throw new IOException("TLS exporter returned no key material");
            }
            emit(listener, STAGE_TLS, true, "TLS 1.3, mutual certificates");

            // --- SPAKE2 -------------------------------------------------------------------
            stage = STAGE_SPAKE;
            // Mixing the exported bytes into the password ties the code to this TLS session, so
            // the same code over another session gives a different SPAKE2 key.
            byte[] pwd = Spake2.concat(code.getBytes(StandardCharsets.UTF_8), exported);
            Spake2 spake = new Spake2(true, pwd, new SecureRandom());

            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();

            // Our SPAKE2 message goes out before the phone's is read. Both use type 0 framing.
            writePacket(out, TYPE_SPAKE2_MSG, spake.msg());
            byte[] theirs = readPacket(in, TYPE_SPAKE2_MSG);
            byte[] gcmKey = spake.processMsg(theirs);
            emit(listener, STAGE_SPAKE, true, "shared secret derived from the code");

            // --- Identity -----------------------------------------------------------------
            stage = STAGE_IDENTITY;
            PairingCipher cipher = new PairingCipher(gcmKey);

            // PeerInfo: type byte 0, then the NUL-terminated ADB public key. The phone answers
            // with type 1 and its device GUID.
            byte[] peerInfo = new byte[PEER_INFO_SIZE];
            // The array is already zero; this only makes the type byte explicit. Bytes after the
            // key stay zero, which gives the key string its NUL terminator.
            peerInfo[0] = 0;
            byte[] pub = AndroidPubkey.encode((RSAPublicKey) keyPair.getPublic())
                    .getBytes(StandardCharsets.US_ASCII);
            // The key must fit after the type byte, so 8191 bytes at most.
            if (pub.length > PEER_INFO_SIZE - 1) throw new IOException("public key string too long");
            System.arraycopy(pub, 0, peerInfo, 1, pub.length);
            writePacket(out, TYPE_PEER_INFO, cipher.seal(peerInfo));

            byte[] reply = cipher.open(readPacket(in, TYPE_PEER_INFO));
            // The decrypted reply must be a full 8192-byte block whose first byte is type 1.
            if (reply.length != PEER_INFO_SIZE) {
                throw new IOException("unexpected PeerInfo size " + reply.length);
            }
            if (reply[0] != TYPE_PEER_INFO) {
                throw new IOException("phone replied with PeerInfo type "
                        + (reply[0] & 0xFF) + ", not the device GUID");
            }
            // Stops at the first NUL or at the end of the block. A zero at byte 1 leaves the GUID
            // empty.
            result.deviceGuid = cString(reply, 1);
            emit(listener, STAGE_IDENTITY, true, "phone stored Control's key"
                    + (result.deviceGuid.isEmpty() ? "" : " (device " + result.deviceGuid + ")"));

            result.success = true;
        } catch (Exception e) {
            // stage holds the last stage started, so a failure is reported against the step that
            // was in progress.
            result.failedStage = stage;
            result.error = plainError(stage, e);
            emit(listener, stage, false, result.error);
        } finally {
            // The TLS layer is closed before the socket under it. Close errors are dropped so the
            // result already set survives.
            if (tls != null) try { tls.close(); } catch (Exception ignored) {}
            if (socket != null) try { socket.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Translate a raw failure into something that says what actually happened.
     *
     * <p>In the identity stage, a bad tag or the connection ending means the phone could not
     * decrypt our identity, which almost always means a mistyped or already-used pairing code.</p>
     */
    private static String plainError(String stage, Exception e) {
        String name = e.getClass().getSimpleName();
        String detail = e.getMessage();

        // Matches class names by substring, so tag failures from different cipher providers land
        // here, along with the stream ending.
        if (STAGE_IDENTITY.equals(stage) && (
                name.contains("AEADBadTag") || name.contains("BadTag")
                        || name.contains("InvalidCipherText") || name.contains("BadPadding")
                        || name.contains("NoCloseNotify") || e instanceof EOFException)) {
            return "the phone could not decrypt our identity — almost always a mistyped or "
                    + "already-used pairing code. Open a fresh pairing code on the phone and try again.";
        }
        if (e instanceof SocketTimeoutException) {
            return "the phone stopped answering (" + name
                    + ") — keep the pairing-code dialog open and try again.";
        }
        if (e instanceof ConnectException) {
            return "could not connect to the pairing service (" + name + ").";
        }
        String text = (detail == null || detail.isEmpty()) ? name : name + ": " + detail;
        // Generic messages are cut to 180 characters.
        return text.length() > 180 ? text.substring(0, 180) : text;
    }

    private static void emit(Listener l, String s, boolean ok, String detail) {
        // The listener is optional; null skips progress reports.
        if (l != null) l.onStage(s, ok, detail);
    }

    private static String cString(byte[] b, int off) {
        int end = off;
        while (end < b.length && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.US_ASCII);
    }

    // --- packet framing ---------------------------------------------------------------

    private static void writePacket(OutputStream out, int type, byte[] data) throws IOException {
        byte[] header = new byte[6];
        header[0] = 1;                 // version
        header[1] = (byte) type;
        // Big-endian length: 8192 bytes gives 00 00 20 00.
        header[2] = (byte) (data.length >>> 24);
        header[3] = (byte) (data.length >>> 16);
        header[4] = (byte) (data.length >>> 8);
        header[5] = (byte) data.length;
        out.write(header);
        out.write(data);
        out.flush();
    }

    private static byte[] readPacket(InputStream in, int expectType) throws IOException {
        byte[] header = readFully(in, 6);
        int ver = header[0] & 0xFF;
        int type = header[1] & 0xFF;
        int len = ((header[2] & 0xFF) << 24) | ((header[3] & 0xFF) << 16)
                | ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
        if (ver != 1) throw new IOException("pairing packet version " + ver);
        // Checks run in this order: version, then a length of 1 to MAX_PAYLOAD, then type. An
        // oversized or zero length is rejected before any buffer is allocated.
        if (len <= 0 || len > MAX_PAYLOAD) throw new IOException("pairing packet length " + len);
        if (type != expectType) throw new IOException("unexpected pairing packet type " + type);
        return readFully(in, len);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            // read may return fewer bytes than asked, so this loops. A -1 before n bytes arrive is
            // an error, not a short packet.
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new IOException("pairing stream closed early");
            off += r;
        }
        return buf;
    }

    /**
     * TLS 1.3 client that presents Control's certificate and exports keying material for SPAKE2.
     */
    private static final class PairingTlsClient extends DefaultTlsClient {
        private final KeyPair keyPair;
        private final byte[] certDer;
        private volatile TlsClientContext context;
        private volatile byte[] exportedKeyMaterial;

        PairingTlsClient(BcTlsCrypto crypto, KeyPair keyPair, byte[] certDer) {
            super(crypto);
            this.keyPair = keyPair;
            this.certDer = certDer;
        }

        @Override
        public void init(TlsClientContext clientContext) {
            super.init(clientContext);
            this.context = clientContext;
        }

        byte[] exportedKeyMaterial() {
            return exportedKeyMaterial;
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            // The exporter is only usable once the handshake has finished, so it runs after super.
            // pair() reads the value after tls.connect returns, and a null or non-64-byte result
            // stops pairing at the TLS stage.
            super.notifyHandshakeComplete();
            // Label "adb-label" with a trailing NUL, no context, 64 bytes.
            exportedKeyMaterial = context.exportKeyingMaterial("adb-label\0", null, 64);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            // Only TLS 1.3 is offered, so a peer without it fails at the TLS stage.
            return new ProtocolVersion[] { ProtocolVersion.TLSv13 };
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate ss) {
                    // Accepted as is; the pairing code, bound to this session's exported keys,
                    // authenticates the peer.
                }

                @Override
                public TlsCredentials getClientCredentials(
                        CertificateRequest cr) throws IOException {
                    BcTlsCrypto crypto = (BcTlsCrypto) getCrypto();
                    AsymmetricKeyParameter privateKey = PrivateKeyFactory
                            .createKey(keyPair.getPrivate().getEncoded());
                    BcTlsCertificate cert = new BcTlsCertificate(crypto, certDer);
                    // TLS 1.3 requires the certificate_request_context to be echoed back. It is
                    // empty when the request carried none.
                    byte[] requestContext = cr == null ? null : cr.getCertificateRequestContext();
                    Certificate cert13 = new Certificate(
                            requestContext == null ? new byte[0] : requestContext,
                            new CertificateEntry[] {
                                    new CertificateEntry(cert, null) });
                    // Signs with RSA-PSS SHA-256, so the key pair must be RSA, as the cast in
                    // pair() also assumes.
                    return new BcDefaultTlsCredentialedSigner(
                            new TlsCryptoParameters(context),
                            crypto, privateKey, cert13,
                            SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
                }
            };
        }
    }
}
