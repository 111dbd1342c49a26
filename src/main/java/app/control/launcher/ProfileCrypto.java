package app.control.launcher;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * AES-256-GCM over a gzipped JSON envelope, with the key either derived from a
 * passphrase (PBKDF2-SHA256) or a random key (embedded in QR/share payloads).
 * The ciphertext field holds ciphertext || tag, as javax.crypto's GCM produces it.
 */
public final class ProfileCrypto {

    public static final String FORMAT = "control-profile";
    /**
     * Written into every passphrase envelope and also the highest count decryptWithPassphrase
     * accepts. Lowering it would reject envelopes already written with the larger count.
     */
    private static final int PBKDF_ITERATIONS = 200_000;

    public static class CryptoException extends Exception {
        CryptoException(String msg) { super(msg); }
    }

    private ProfileCrypto() {}

    // ---- Encrypt ----

    /** Encrypts under a key derived from the passphrase and a fresh random salt. */
    public static JSONObject encryptWithPassphrase(String plain, char[] passphrase)
            throws Exception {
        // A fresh 16-byte salt per envelope gives the same passphrase a different key each time.
        // The salt travels in the envelope so decryption can derive the same key.
        byte[] salt = random(16);
        SecretKey key = pbkdf(passphrase, salt);
        return encrypt(plain, key, "passphrase", salt);
    }

    /** Returns {envelope, raw 32-byte key} using a fresh random key. */
    public static Object[] encryptWithRandomKey(String plain) throws Exception {
        // The raw key is returned to the caller and never stored in the envelope. Without it the
        // envelope cannot be opened.
        byte[] key = random(32);
        SecretKey k = new SecretKeySpec(key, "AES");
        JSONObject env = encrypt(plain, k, "key", null);
        return new Object[] {env, key};
    }

    private static JSONObject encrypt(String plain, SecretKey key, String mode, byte[] salt)
            throws Exception {
        // GCM needs an IV that is never reused under the same key, so each call draws a new
        // 12-byte one.
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Compression runs before encryption because ciphertext does not compress. The output is
        // the gzip length plus the 16-byte tag.
        byte[] ct = c.doFinal(gzip(plain.getBytes(StandardCharsets.UTF_8)));
        JSONObject env = new JSONObject();
        env.put("format", FORMAT);
        env.put("version", 1);
        env.put("mode", mode);
        // A null salt marks key mode, so key-mode envelopes carry no kdf, iterations or salt
        // fields.
        if (salt != null) {
            env.put("kdf", "PBKDF2WithHmacSHA256");
            env.put("iterations", PBKDF_ITERATIONS);
            env.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        }
        env.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        env.put("ciphertext", Base64.encodeToString(ct, Base64.NO_WRAP));
        return env;
    }

    // ---- Decrypt ----

    public static String decryptWithPassphrase(JSONObject env, char[] passphrase) throws Exception {
        // getString throws if "salt" is absent, so a key-mode envelope fails here. DEFAULT
        // decoding also accepts the NO_WRAP output written above.
        byte[] salt = Base64.decode(env.getString("salt"), Base64.DEFAULT);
        // A missing count falls back to the current constant. Only counts from 1 to
        // PBKDF_ITERATIONS are used, so an envelope cannot make the KDF run longer than the writer
        // would.
        int iterations = env.optInt("iterations", PBKDF_ITERATIONS);
        if (iterations < 1 || iterations > PBKDF_ITERATIONS) {
            throw new CryptoException("Unsupported iteration count: " + iterations);
        }
        SecretKey key = pbkdf(passphrase, salt, iterations);
        return decrypt(env, key);
    }

    public static String decryptWithKey(JSONObject env, byte[] raw32) throws Exception {
        return decrypt(env, new SecretKeySpec(raw32, "AES"));
    }

    private static String decrypt(JSONObject env, SecretKey key) throws Exception {
        byte[] iv = Base64.decode(env.getString("iv"), Base64.DEFAULT);
        byte[] ct = Base64.decode(env.getString("ciphertext"), Base64.DEFAULT);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // doFinal checks the tag first and throws on a wrong key or altered iv or ciphertext.
        // gunzip only ever sees authenticated bytes.
        return new String(gunzip(c.doFinal(ct)), StandardCharsets.UTF_8);
    }

    public static boolean isEnvelope(JSONObject obj) {
        // Only the format marker is checked; version and mode are not.
        return obj != null && FORMAT.equals(obj.optString("format"));
    }

    /** Lowercase hex SHA-256 of the envelope's ciphertext bytes. */
    public static String ciphertextHash(JSONObject env) throws Exception {
        byte[] ct = Base64.decode(env.getString("ciphertext"), Base64.DEFAULT);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        StringBuilder sb = new StringBuilder();
        // A 32-byte digest becomes 64 hex characters.
        for (byte b : md.digest(ct)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- Key payload ----
    //
    // Key-only payload: {"app":"control","k":"…base64 key…","h":"…hash…"}.
    // It carries no ciphertext; `h` identifies the body the key belongs to.

    /** The `{"app":"control","k":…,"h":…}` JSON payload. */
    public static String keyPayload(byte[] key, String fingerprint) throws Exception {
        JSONObject p = new JSONObject();
        p.put("app", "control");
        p.put("k", Base64.encodeToString(key, Base64.NO_WRAP));
        p.put("h", fingerprint);
        return p.toString();
    }

    // ---- Self-contained QR payload ----
    //
    // Packs the whole decryption context (key + iv + ciphertext) into one payload:
    // {"f":"control-qr","k":…,"iv":…,"ct":…}. No salt — the key is used directly.

    /** Size cap on a self-contained QR payload. */
    private static final int QR_FULL_MAX = 2200;

    /** Build the self-contained payload for a random-key envelope + its raw key, or
     *  null if it would exceed QR_FULL_MAX or cannot be built. */
    public static String qrFullPayload(JSONObject env, byte[] rawKey) {
        try {
            JSONObject p = new JSONObject();
            p.put("f", "control-qr");
            p.put("k", Base64.encodeToString(rawKey, Base64.NO_WRAP));
            p.put("iv", env.getString("iv"));
            p.put("ct", env.getString("ciphertext"));
            String s = p.toString();
            // The cap counts characters of the whole JSON string. Base64 adds about a third: a
            // 32-byte key is 44 chars, a 12-byte iv is 16, so ciphertext much above 1500 bytes
            // will not fit.
            return s.length() <= QR_FULL_MAX ? s : null;
        } catch (Exception e) {
            // A missing iv or ciphertext also gives null, the same result as an oversized payload.
            return null;
        }
    }

    public static boolean isQrFullPayload(JSONObject obj) {
        return obj != null && "control-qr".equals(obj.optString("f"));
    }

    /** Decrypt a {@code control-qr} payload back to profile plaintext (random-key GCM). */
    public static String decryptQrPayload(JSONObject p) throws Exception {
        // The key length is not checked here; cipher init rejects lengths AES does not support.
        byte[] key = Base64.decode(p.getString("k"), Base64.DEFAULT);
        byte[] iv = Base64.decode(p.getString("iv"), Base64.DEFAULT);
        byte[] ct = Base64.decode(p.getString("ct"), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return new String(gunzip(cipher.doFinal(ct)), StandardCharsets.UTF_8);
    }

    public static boolean isKeyPayload(JSONObject obj) {
        // All three fields must be present. A control-qr payload has no "app" field, so it never
        // matches here.
        return obj != null && "control".equals(obj.optString("app"))
                && obj.has("k") && obj.has("h");
    }

    // ---- Internals ----

    private static SecretKey pbkdf(char[] passphrase, byte[] salt) throws Exception {
        return pbkdf(passphrase, salt, PBKDF_ITERATIONS);
    }

    private static SecretKey pbkdf(char[] passphrase, byte[] salt, int iterations) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The 256-bit output is used directly as the AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iterations, 256);
        byte[] raw = f.generateSecret(spec).getEncoded();
        return new SecretKeySpec(raw, "AES");
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(bos)) { g.write(data); }
        return bos.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPInputStream g = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = g.read(buf)) > 0) bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
