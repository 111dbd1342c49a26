/*
 * Implements edwards25519 point arithmetic over BigInteger for SPAKE2. Constants fix the field,
 * the curve and the fixed points, add and scalarmult combine affine points, and encode/decode
 * convert between points and the 32-byte form. decode is the only way in from bytes and rejects y
 * ≥ P and values with no square root. BASE, M and N are themselves built by decoding at class
 * load, so D and SQRT_M1 must be initialised first, which their declaration order ensures.
 */
package app.control.launcher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The edwards25519 group for SPAKE2 (ADB pairing): affine points, the complete twisted Edwards
 * addition, 32-byte point encoding, and little-endian integer helpers.
 */
final class Ed25519 {
    /**
     * The field prime 2^255 − 19; every coordinate is kept reduced into [0, P).
     */
    static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /** The prime order of the base point. */
    static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * The curve constant d = −121665/121666 mod P, computed with a modular inverse rather than
     * written out.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * 2^((P−1)/4) mod P, a square root of −1, used by decode when the first root candidate squares
     * to −xx instead of xx.
     */
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2)
            .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);

    /** An affine point (x, y). */
    static final class Point {
        final BigInteger x, y;
        Point(BigInteger x, BigInteger y) { this.x = x; this.y = y; }
    }

    static final Point IDENTITY = new Point(BigInteger.ZERO, BigInteger.ONE);
    /**
     * The base point is decoded from y = 4/5 mod P with a clear sign bit, which selects the even
     * x.
     */
    static final Point BASE = decode(bigToLe(BigInteger.valueOf(4).multiply(
            BigInteger.valueOf(5).modInverse(P)).mod(P), 32));
    /** SPAKE2's M and N: the points whose encodings are SHA-256 of their seed strings. */
    static final Point M = decode(sha256("edwards25519 point generation seed (M)"));
    static final Point N = decode(sha256("edwards25519 point generation seed (N)"));

    private Ed25519() {}

    /**
     * Twisted Edwards addition with a = −1: x3 = (x1y2 + y1x2)/(1 + d·x1x2y1y2) and y3 = (y1y2 +
     * x1x2)/(1 − d·x1x2y1y2), all mod P; it also doubles when a and b are the same point.
     */
    static Point add(Point a, Point b) {
        BigInteger xx = a.x.multiply(b.x), yy = a.y.multiply(b.y);
        BigInteger dxy = D.multiply(xx).multiply(yy).mod(P);
        BigInteger x = a.x.multiply(b.y).add(a.y.multiply(b.x))
                .multiply(BigInteger.ONE.add(dxy).modInverse(P)).mod(P);
        BigInteger y = yy.add(xx).multiply(BigInteger.ONE.subtract(dxy).mod(P).modInverse(P)).mod(P);
        return new Point(x, y);
    }

    static Point negate(Point a) {
        // Negation maps x to P − x; the trailing mod keeps x = 0 at 0 rather than P.
        return new Point(P.subtract(a.x).mod(P), a.y);
    }

    /** k·P by double-and-add over the whole (unreduced) scalar. */
    static Point scalarmult(Point p, BigInteger k) {
        Point r = IDENTITY;
        // Most significant bit first: for k = 5 (binary 101), r goes I → P → 2P → 4P → 5P. For k =
        // 0 the loop never runs and the identity is returned.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) r = add(r, p);
        }
        return r;
    }

    /** y little-endian, with x's low bit in the top bit. */
    static byte[] encode(Point p) {
        byte[] out = bigToLe(p.y, 32);
        // x's parity goes into bit 7 of the last byte, which y never uses because y < P < 2^255.
        if (p.x.testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    static Point decode(byte[] s) {
        if (s.length != 32) throw new IllegalArgumentException("point must be 32 bytes");
        byte[] b = s.clone();
        boolean sign = (b[31] & 0x80) != 0;
        // The sign bit is removed before y is read, so it takes no part in the range check.
        b[31] &= 0x7f;
        BigInteger y = leToBig(b);
        if (y.compareTo(P) >= 0) throw new IllegalArgumentException("not a point");
        BigInteger yy = y.multiply(y).mod(P);
        BigInteger u = yy.subtract(BigInteger.ONE).mod(P);
        BigInteger v = D.multiply(yy).add(BigInteger.ONE).mod(P);
        // From −x² + y² = 1 + d·x²·y² it follows that x² = (y² − 1)/(d·y² + 1).
        BigInteger xx = u.multiply(v.modInverse(P)).mod(P);
        // Candidate root xx^((P+3)/8); because P ≡ 5 mod 8, its square is either xx or −xx, so the
        // SQRT_M1 correction below covers the second case and any other result means xx has no
        // root.
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).mod(P).equals(xx)) x = x.multiply(SQRT_M1).mod(P);
        if (!x.multiply(x).mod(P).equals(xx)) throw new IllegalArgumentException("not a point");
        // Keep the root whose low bit matches the stored sign.
        if (x.testBit(0) != sign) x = P.subtract(x).mod(P);
        return new Point(x, y);
    }

    static BigInteger leToBig(byte[] le) {
        byte[] be = new byte[le.length + 1];
        // Reverses the bytes into big-endian behind a leading zero byte, so BigInteger reads the
        // value as non-negative.
        for (int i = 0; i < le.length; i++) be[le.length - i] = le[i];
        return new BigInteger(be);
    }

    /** The low size bytes of a non-negative v, little-endian. */
    static byte[] bigToLe(BigInteger v, int size) {
        byte[] be = v.toByteArray();
        byte[] out = new byte[size];
        // Copies the least significant size bytes: longer values lose their high bytes, and
        // shorter ones are zero-padded at the top.
        for (int i = 0; i < size && i < be.length; i++) out[i] = be[be.length - 1 - i];
        return out;
    }

    private static byte[] sha256(String s) {
        try {
            // The ASCII bytes of the seed string are hashed; a missing SHA-256 provider becomes an
            // unchecked error during class initialisation.
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
