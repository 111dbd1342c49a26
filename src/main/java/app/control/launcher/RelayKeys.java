package app.control.launcher;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * The relay identity's Ed25519 keys (a 32-byte seed and its 32-byte public key), request
 * signatures, and the encodings the relay and the key fingerprints use.
 */
public final class RelayKeys {
    private RelayKeys() {}

    /** A fresh identity: {seed32, pub32}. */
    public static byte[][] generate() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return new byte[][]{seed, publicFromSeed(seed)};
    }

    public static byte[] publicFromSeed(byte[] seed) {
        return new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
    }

    /** The 64-byte Ed25519 signature of msg. */
    public static byte[] sign(byte[] seed, byte[] msg) {
        Ed25519Signer s = new Ed25519Signer();
        s.init(true, new Ed25519PrivateKeyParameters(seed, 0));
        s.update(msg, 0, msg.length);
        return s.generateSignature();
    }

    public static String sha256Hex(byte[] data) {
        return hex(sha256(data), 32);
    }

    /** The first 8 bytes of the key's SHA-256 as 16 lowercase hex digits. */
    public static String fingerprint(byte[] key) {
        return hex(sha256(key), 8);
    }

    public static String b64Url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public static byte[] b64UrlDecode(String s) {
        return Base64.getUrlDecoder().decode(s.trim());
    }

    public static String b64Std(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static byte[] b64StdDecode(String s) {
        return Base64.getDecoder().decode(s.trim());
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] d, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(String.format("%02x", d[i]));
        return sb.toString();
    }
}
