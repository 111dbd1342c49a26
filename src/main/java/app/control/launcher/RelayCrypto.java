package app.control.launcher;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Bring-your-own-key AEAD for relay payloads: AES-256-GCM, a RANDOM 12-byte nonce, a
 * blob of {@code base64( nonce(12) ++ ciphertext ++ tag(16) )}.
 */
public final class RelayCrypto {
  private RelayCrypto() {}

  /** Encrypt {@code plain} under the 32-byte {@code key}; returns the base64 blob. */
  public static String seal(byte[] key, byte[] plain) {
    try {
      // Each seal draws a random nonce; no counter is kept.
      byte[] nonce = new byte[12];
      new SecureRandom().nextBytes(nonce);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      byte[] ctTag = c.doFinal(plain); // ciphertext ++ tag
      // Layout is nonce(12), then ciphertext, then tag(16). A 5-byte plaintext makes a 33-byte
      // blob, which is 44 base64 chars.
      byte[] blob = new byte[12 + ctTag.length];
      System.arraycopy(nonce, 0, blob, 0, 12);
      System.arraycopy(ctTag, 0, blob, 12, ctTag.length);
      return Base64.getEncoder().encodeToString(blob);
    } catch (Exception e) {
      throw new IllegalStateException("seal failed", e);
    }
  }

  /** Open a base64 blob sealed by {@link #seal}. Throws if too short or the tag fails. */
  public static byte[] open(byte[] key, String blob) {
    try {
      byte[] raw = Base64.getDecoder().decode(blob);
      // 28 bytes is the minimum: nonce plus tag around an empty plaintext.
      if (raw.length < 12 + 16) throw new IllegalArgumentException("blob too short");
      byte[] nonce = new byte[12];
      System.arraycopy(raw, 0, nonce, 0, 12);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      return c.doFinal(raw, 12, raw.length - 12);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception e) {
      throw new IllegalStateException("open failed (wrong key or tampered blob)", e);
    }
  }
}
