/*
 * Stand-in for the phone's adbd, which only a real device has: its wireless-debugging pairing
 * service and its TLS shell service, on loopback ports, speaking what AdbPairing and AdbClient
 * speak. Pairing: TLS 1.3 with client certificates, SPAKE2 (the project's Spake2 in the server
 * role) over the pairing code and the TLS exporter, then PeerInfo sealed with PairingCipher; the
 * client's ADB key is kept in <data>/misc/adb/adb_keys. Shell: mutual TLS, accepting only paired
 * keys, then the ADB CNXN / OPEN "shell:" / WRTE / CLSE exchange, the command run by
 * stubs/device/run-in-device.sh so that /system/bin holds the stand-in device commands.
 *
 * Run (README, Stand-ins): AdbdStandIn <device-data-dir> <app-class-path> [code], from the project root.
 */
package app.control.launcher;

import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds or loads an RSA key and certificate in <data>/misc/adb/adbd.p12, then listens on two
 * ephemeral loopback ports whose numbers the constructor's caller reads back. Each listener has
 * its own daemon thread, and each accepted connection gets a further daemon thread that closes the
 * socket when its handler ends. The two services share only the adb_keys file. Pairing appends a
 * key line to it, and every shell connection reads it again. So a client has to pair before its
 * shell connection is let through.
 */
public final class AdbdStandIn {
    private static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f,
            A_OKAY = 0x59414b4f, A_CLSE = 0x45534c43, A_WRTE = 0x45545257, A_VERSION = 0x01000001;
    private static final char[] PASS = "adbd-stand-in".toCharArray();

    /** The code "Pair device with pairing code" shows. */
    public final String pairingCode;
    private final Path data;
    private final String appClassPath;
    private final PrivateKey key;
    private final X509Certificate cert;
    private final ServerSocket pairing;
    private final SSLServerSocket shell;

    public AdbdStandIn(Path data, String appClassPath, String code) throws Exception {
        this.data = data.toAbsolutePath();
        this.appClassPath = appClassPath;
        this.pairingCode = code;
        Files.createDirectories(this.data.resolve("misc/adb"));
        File store = this.data.resolve("misc/adb/adbd.p12").toFile();
        if (!store.exists()) {
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "adbd", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=adbd", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASS)).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { ks.load(in, PASS); }
        key = (PrivateKey) ks.getKey("adbd", PASS);
        cert = (X509Certificate) ks.getCertificate("adbd");

        pairing = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            // Any client certificate is taken; whether its key is paired is checked after the handshake.
            @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
            @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        shell = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        shell.setNeedClientAuth(true);
        serve(pairing, this::pair, "adbd-pairing");
        serve(shell, this::shell, "adbd-shell");
    }

    public int pairingPort() { return pairing.getLocalPort(); }

    public int shellPort() { return shell.getLocalPort(); }

    public void stop() throws IOException {
        pairing.close();
        shell.close();
    }

    public static void main(String[] args) throws Exception {
        String code = args.length > 2 ? args[2] : String.format("%06d", new SecureRandom().nextInt(1_000_000));
        AdbdStandIn adbd = new AdbdStandIn(Path.of(args[0]), args[1], code);
        System.out.println("Pairing code " + adbd.pairingCode + " on 127.0.0.1:" + adbd.pairingPort()
                + "; TLS shell service on 127.0.0.1:" + adbd.shellPort());
        Thread.currentThread().join();   // serve until stopped
    }

    private interface Handler { void handle(Socket s) throws Exception; }

    private static void serve(ServerSocket server, Handler h, String name) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try { h.handle(s); } catch (Exception ignored) { } finally {
                            try { s.close(); } catch (IOException ignored) { }
                        }
                    }, name + "-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- pairing ----

    private final class PairingServer extends DefaultTlsServer {
        byte[] exported;

        PairingServer(BcTlsCrypto crypto) { super(crypto); }

        @Override protected ProtocolVersion[] getSupportedVersions() {
            return new ProtocolVersion[]{ProtocolVersion.TLSv13};
        }

        @Override public TlsCredentials getCredentials() throws IOException {
            BcTlsCrypto crypto = (BcTlsCrypto) getCrypto();
            Certificate chain = new Certificate(new byte[0], new CertificateEntry[]{
                    new CertificateEntry(new BcTlsCertificate(crypto, encoded(cert)), null)});
            return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto,
                    PrivateKeyFactory.createKey(key.getEncoded()), chain, SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
        }

        @Override public CertificateRequest getCertificateRequest() throws IOException {
            Vector<SignatureAndHashAlgorithm> algs = new Vector<>();
            algs.add(SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
            return new CertificateRequest(new byte[0], algs, null, null);
        }

        @Override public void notifyClientCertificate(Certificate clientCertificate) { }

        @Override public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            exported = context.exportKeyingMaterial("adb-label\0", null, 64);
        }
    }

    private void pair(Socket s) throws Exception {
        BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
        PairingServer server = new PairingServer(crypto);
        TlsServerProtocol tls = new TlsServerProtocol(s.getInputStream(), s.getOutputStream());
        tls.accept(server);
        InputStream in = tls.getInputStream();
        OutputStream out = tls.getOutputStream();

        Spake2 spake = new Spake2(false, Spake2.concat(pairingCode.getBytes(StandardCharsets.UTF_8), server.exported),
                new SecureRandom());
        byte[] theirs = readPacket(in, 0);
        writePacket(out, 0, spake.msg());
        PairingCipher cipher = new PairingCipher(spake.processMsg(theirs));
        byte[] peer;
        try {
            peer = cipher.open(readPacket(in, 1));
        } catch (Exception wrongCode) {
            // A mistyped code gives another key: the identity doesn't open, and the phone hangs up.
            s.close();
            return;
        }
        int end = 1;
        while (end < peer.length && peer[end] != 0) end++;
        String publicKey = new String(peer, 1, end - 1, StandardCharsets.US_ASCII);
        Files.writeString(data.resolve("misc/adb/adb_keys"), publicKey + "\n", StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        byte[] reply = new byte[8192];
        reply[0] = 1;
        byte[] guid = ("adb-standin-" + Integer.toHexString(cert.hashCode())).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(guid, 0, reply, 1, guid.length);
        writePacket(out, 1, cipher.seal(reply));
        tls.close();
    }

    private static byte[] readPacket(InputStream in, int type) throws IOException {
        byte[] h = in.readNBytes(6);
        if (h.length < 6 || h[0] != 1 || h[1] != type) throw new IOException("bad pairing packet");
        int len = ((h[2] & 0xff) << 24) | ((h[3] & 0xff) << 16) | ((h[4] & 0xff) << 8) | (h[5] & 0xff);
        if (len <= 0 || len > 16384) throw new IOException("bad pairing packet length");
        byte[] b = in.readNBytes(len);
        if (b.length < len) throw new IOException("pairing stream closed early");
        return b;
    }

    private static void writePacket(OutputStream out, int type, byte[] b) throws IOException {
        out.write(new byte[]{1, (byte) type, (byte) (b.length >>> 24), (byte) (b.length >>> 16),
                (byte) (b.length >>> 8), (byte) b.length});
        out.write(b);
        out.flush();
    }

    private static byte[] encoded(X509Certificate c) throws IOException {
        try { return c.getEncoded(); } catch (Exception e) { throw new IOException(e); }
    }

    /** Whether a key with this modulus was paired: adb_keys holds the 524-byte Android key records. */
    private boolean paired(BigInteger modulus) throws IOException {
        Path keys = data.resolve("misc/adb/adb_keys");
        if (!Files.exists(keys)) return false;
        for (String line : Files.readAllLines(keys)) {
            if (line.isBlank()) continue;
            byte[] blob = Base64.getDecoder().decode(line.split(" ")[0]);
            byte[] be = new byte[256];
            for (int i = 0; i < 256; i++) be[i] = blob[8 + 255 - i];
            if (new BigInteger(1, be).equals(modulus)) return true;
        }
        return false;
    }

    // ---- the TLS shell service ----

    private void shell(Socket raw) throws Exception {
        SSLSocket s = (SSLSocket) raw;
        s.startHandshake();
        RSAPublicKey client = (RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey();
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        int[] m = new int[3];
        byte[] payload = read(in, m);
        if (m[0] != A_CNXN) return;
        if (!paired(client.getModulus())) {
            send(out, A_AUTH, 1, 0, new byte[20]);
            return;
        }
        send(out, A_CNXN, A_VERSION, 1024 * 1024, "device::ro.product.name=standin;".getBytes(StandardCharsets.US_ASCII));
        payload = read(in, m);
        if (m[0] != A_OPEN) return;
        int clientId = m[1];
        String service = new String(payload, StandardCharsets.UTF_8);
        if (service.endsWith("\0")) service = service.substring(0, service.length() - 1);
        // Only one shell: stream per connection is served, and any other service is refused with
        // CLSE. A real adbd also serves other services, such as sync:, and several streams on one
        // connection.
        if (!service.startsWith("shell:")) {
            send(out, A_CLSE, 0, clientId, null);
            return;
        }
        send(out, A_OKAY, 1, clientId, null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("control.device.dir", "stubs/device") + "/run-in-device.sh", service.substring(6))
                .redirectErrorStream(true);
        pb.environment().put("CONTROL_DEVICE_DATA", data.toString());
        pb.environment().put("CONTROL_APP_CLASSPATH", appClassPath);
        Process p = pb.start();
        // Output is gathered until the command exits, and only then sent in 4096-byte WRTE chunks,
        // each waiting for an OKAY. A real adbd shell service streams output while the command is
        // still running.
        p.getInputStream().transferTo(output);
        p.waitFor();
        byte[] all = output.toByteArray();
        for (int off = 0; off < all.length; off += 4096) {
            byte[] chunk = java.util.Arrays.copyOfRange(all, off, Math.min(all.length, off + 4096));
            send(out, A_WRTE, 1, clientId, chunk);
            read(in, m);   // the client's OKAY
        }
        send(out, A_CLSE, 1, clientId, null);
    }

    private static byte[] read(InputStream in, int[] m) throws IOException {
        byte[] h = in.readNBytes(24);
        if (h.length < 24) throw new IOException("closed");
        m[0] = le(h, 0);
        m[1] = le(h, 4);
        m[2] = le(h, 8);
        return in.readNBytes(le(h, 12));
    }

    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws IOException {
        byte[] d = data == null ? new byte[0] : data;
        int sum = 0;
        for (byte b : d) sum += b & 0xff;
        byte[] h = new byte[24];
        int[] v = {cmd, a0, a1, d.length, sum, ~cmd};
        for (int i = 0; i < 6; i++) for (int j = 0; j < 4; j++) h[i * 4 + j] = (byte) (v[i] >> (8 * j));
        out.write(h);
        out.write(d);
        out.flush();
    }

    private static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }
}
