package app.control.launcher;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pairing channel's AEAD: AES-128-GCM under a key drawn from the SPAKE2 key by HKDF-SHA256
 * (no salt, info "adb pairing_auth aes-128-gcm key"). The nonce is a 64-bit little-endian message
 * counter and four zero bytes, one counter for each direction.
 */
final class PairingCipher {
    private static final byte[] INFO = "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII);

    private final SecretKeySpec key;
    private long sealed, opened;

    PairingCipher(byte[] spakeKey) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(spakeKey);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(INFO);
        mac.update((byte) 1);
        byte[] okm = mac.doFinal();
        key = new SecretKeySpec(okm, 0, 16, "AES");
    }

    byte[] seal(byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce(sealed++)));
        return c.doFinal(plain);
    }

    /** Throws on a bad tag. */
    byte[] open(byte[] sealedBytes) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce(opened++)));
        return c.doFinal(sealedBytes);
    }

    private static byte[] nonce(long counter) {
        byte[] n = new byte[12];
        for (int i = 0; i < 8; i++) n[i] = (byte) (counter >>> (8 * i));
        return n;
    }
}
