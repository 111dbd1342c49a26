/*
 * Packs an RSA public key into a fixed 524-byte little-endian blob, Base64-encodes it and appends
 * " control@phone". The layout is a 32-bit word count, the value n0inv, the modulus, 2^4096 mod n,
 * and the public exponent in the last four bytes.
 */
package app.control.launcher;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

final class AndroidPubkey {
    static final int BLOB_SIZE = 524;

    private AndroidPubkey() {}

    static String encode(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        BigInteger e = key.getPublicExponent();
        byte[] blob = new byte[BLOB_SIZE];
        // 64 words of 32 bits gives the 2048-bit modulus held in the 256-byte fields; 4 + 4 + 256
        // + 256 + 4 = 524.
        putU32(blob, 0, 64);
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        long n0Lo = n.mod(two32).longValue();
        long inv = BigInteger.valueOf(n0Lo).modInverse(two32).longValue();
        // Stores the negated inverse of the modulus's low 32 bits, modulo 2^32, masked back into
        // an unsigned 32-bit value.
        long n0inv = (two32.longValue() - inv) & 0xFFFFFFFFL;
        putU32(blob, 4, n0inv);
        putLePadded(blob, 8, n, 256);
        BigInteger twoTo4096 = BigInteger.ONE.shiftLeft(4096);
        putLePadded(blob, 264, twoTo4096.mod(n), 256);
        putU32(blob, BLOB_SIZE - 4, e.longValue() & 0xFFFFFFFFL);
        return Base64.getEncoder().encodeToString(blob) + " control@phone";
    }

    private static void putU32(byte[] buf, int off, long v) {
        for (int i = 0; i < 4; i++) {
            buf[off + i] = (byte) (v & 0xFF);
            v >>= 8;
        }
    }

    private static void putLePadded(byte[] buf, int off, BigInteger v, int size) {
        byte[] le = Ed25519.bigToLe(v, size);
        // System.arraycopy throws if bigToLe returns fewer than size bytes.
        System.arraycopy(le, 0, buf, off, size);
    }
}
