package app.control.launcher;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The mutual-TLS client identity presented to adbd's wireless-debugging
 * TLS listener. The keypair and a self-signed certificate are generated
 * once and persisted in app-private files.
 */
public final class AdbKeyStore {

    private static final String PRIVATE_KEY_FILE = "adb-key.priv";
    private static final String PUBLIC_KEY_FILE = "adb-key.pub";
    private static final String CERT_FILE = "adb-key.cert";
    private static final char[] KS_PASS = "control-adb".toCharArray();

    private static KeyPair cached;
    private static Certificate cachedCert;

    /**
     * The fingerprint of the peer certificate presented during the most
     * recent handshake.
     */
    static volatile String lastPeerFingerprint = "";

    private AdbKeyStore() {}

    /** The RSA-2048 keypair, generated on first use and kept thereafter. */
    public static synchronized KeyPair keyPair(Context context) throws Exception {
        if (cached != null) {
            return cached;
        }
        File priv = new File(context.getFilesDir(), PRIVATE_KEY_FILE);
        File pub = new File(context.getFilesDir(), PUBLIC_KEY_FILE);
        if (priv.exists() && pub.exists()) {
            try {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PrivateKey k = kf.generatePrivate(
                        new PKCS8EncodedKeySpec(readAll(priv)));
                PublicKey p = kf.generatePublic(
                        new X509EncodedKeySpec(readAll(pub)));
                cached = new KeyPair(p, k);
                return cached;
            } catch (Exception e) {
                // fall through and regenerate
            }
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        cached = kpg.generateKeyPair();
        writeAll(priv, cached.getPrivate().getEncoded());
        writeAll(pub, cached.getPublic().getEncoded());
        new File(context.getFilesDir(), CERT_FILE).delete(); // old cert matches old key
        cachedCert = null;
        return cached;
    }

    /** The self-signed X.509 certificate over the keypair, built once. */
    public static synchronized Certificate certificate(Context context) throws Exception {
        if (cachedCert != null) {
            return cachedCert;
        }
        File certFile = new File(context.getFilesDir(), CERT_FILE);
        if (certFile.exists()) {
            try {
                cachedCert = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(readAll(certFile)));
                return cachedCert;
            } catch (Exception e) {
                // regenerate below
            }
        }
        KeyPair kp = keyPair(context);
        byte[] der = buildSelfSignedCert(kp);
        writeAll(certFile, der);
        cachedCert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        return cachedCert;
    }

    /** A mutual-TLS client context presenting the ADB identity. */
    public static SSLContext clientContext(Context context) throws Exception {
        KeyPair kp = keyPair(context);
        Certificate cert = certificate(context);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setEntry("adbkey",
                new KeyStore.PrivateKeyEntry(kp.getPrivate(),
                        new Certificate[]{cert}),
                new KeyStore.PasswordProtection(KS_PASS));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KS_PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The trust manager only records the peer fingerprint and accepts every peer.
        ssl.init(kmf.getKeyManagers(),
                new TrustManager[]{new X509TrustManager() {
                    @Override public void checkClientTrusted(X509Certificate[] c,
                                                              String a) {
                    }
                    @Override public void checkServerTrusted(X509Certificate[] c,
                                                              String a) {
                        try {
                            if (c != null && c.length > 0) {
                                lastPeerFingerprint = fingerprint(c[0].getEncoded());
                            }
                        } catch (Exception ignored) {
                            // recording only
                        }
                    }
                    @Override public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
        return ssl;
    }

    /** The fingerprint of this app's ADB public key, or "unavailable". */
    public static String ownFingerprint(Context context) {
        try {
            return fingerprint(keyPair(context).getPublic().getEncoded());
        } catch (Exception e) {
            return "unavailable";
        }
    }

    /** The first 8 bytes of the SHA-256 digest, colon-separated. */
    public static String fingerprint(byte[] der) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(der);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8 && i < d.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", d[i]));
        }
        return sb.toString();
    }

    // ---- self-signed certificate, hand-rolled DER ----------------------
    // Certificate ::= SEQUENCE { TBSCertificate { version, serial,
    //   signature algorithm, issuer, validity, subject,
    //   SubjectPublicKeyInfo }, signatureAlgorithm, signatureValue }.

    private static byte[] buildSelfSignedCert(KeyPair kp) throws Exception {
        byte[] sigAlg = tlv(0x30, concat(
                tlv(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}),
                tlv(0x05, new byte[0])));
        byte[] name = derName("Control ADB");

        byte[] validity = tlv(0x30, concat(
                tlv(0x17, "240101000000Z".getBytes("US-ASCII")),
                tlv(0x17, "491231235959Z".getBytes("US-ASCII"))));

        byte[] tbs = tlv(0x30, concat(
                tlv(0xa0, tlv(0x02, new byte[]{0x02})),    // [0] version
                tlv(0x02, new byte[]{0x01}),           // serial
                sigAlg,
                name,                                   // issuer
                validity,
                name,                                   // subject
                kp.getPublic().getEncoded()             // SubjectPublicKeyInfo
        ));

        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] signature = sig.sign();

        return tlv(0x30, concat(
                tbs, sigAlg,
                tlv(0x03, concat(new byte[]{0x00}, signature)))); // BIT STRING
    }

    /** Distinguished name with a single attribute. */
    private static byte[] derName(String cn) throws Exception {
        return tlv(0x30, tlv(0x31, tlv(0x30, concat(
                tlv(0x06, new byte[]{0x55, 0x04, 0x03}),
                tlv(0x0c, cn.getBytes("UTF-8"))))));
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write((len >> 8) & 0xff);
            out.write(len & 0xff);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void writeAll(File f, byte[] b) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }
}
