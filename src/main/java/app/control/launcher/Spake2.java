package app.control.launcher;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * SPAKE2 over the Ed25519 group, as used by ADB pairing.
 */
final class Spake2 {
    // Party names hashed into the transcript, including the trailing NUL.
    private static final byte[] CLIENT_NAME = "adb pair client\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER_NAME = "adb pair server\u0000".getBytes(StandardCharsets.US_ASCII);

    private final boolean alice;
    private final byte[] passwordHash;
    private final BigInteger privateKey;
    private final BigInteger passwordScalar;
    private final byte[] myMsg;
    private boolean processed;

    Spake2(boolean alice, byte[] password, SecureRandom random) throws Exception {
        this.alice = alice;
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        passwordHash = sha512.digest(password);
        byte[] rnd = new byte[64];
        random.nextBytes(rnd);
        // Random scalar reduced mod the group order, then multiplied by 8 (the cofactor).
        BigInteger w = Ed25519.leToBig(rnd).mod(Ed25519.L).shiftLeft(3);
        this.privateKey = w;
        BigInteger s = Ed25519.leToBig(passwordHash).mod(Ed25519.L);
        for (int i = 0; i < 3; i++) {
            if (s.testBit(i)) s = s.add(Ed25519.L.shiftLeft(i));
        }
        this.passwordScalar = s;
        myMsg = Ed25519.encode(Ed25519.add(Ed25519.scalarmult(Ed25519.BASE, w),
                Ed25519.scalarmult(alice ? Ed25519.M : Ed25519.N, passwordScalar)));
    }

    byte[] msg() {
        return myMsg.clone();
    }

    /** Combines the peer message; returns the 64-byte shared key. */
    byte[] processMsg(byte[] theirMsg) throws Exception {
        if (processed) throw new IllegalStateException("SPAKE2 context already used");
        processed = true;
        if (theirMsg == null || theirMsg.length != 32) {
            throw new IllegalArgumentException("SPAKE2 message must be 32 bytes");
        }
        byte[] dhShared = Ed25519.encode(Ed25519.scalarmult(Ed25519.add(Ed25519.decode(theirMsg),
                Ed25519.negate(Ed25519.scalarmult(alice ? Ed25519.N : Ed25519.M, passwordScalar))), privateKey));

        MessageDigest main = MessageDigest.getInstance("SHA-512");
        updateLp(main, CLIENT_NAME);
        updateLp(main, SERVER_NAME);
        updateLp(main, alice ? myMsg : theirMsg);
        updateLp(main, alice ? theirMsg : myMsg);
        updateLp(main, dhShared);
        updateLp(main, passwordHash);
        return main.digest();
    }

    private static void updateLp(MessageDigest md, byte[] data) {
        byte[] len = new byte[8];
        long n = data.length;
        for (int i = 0; i < 8; i++) {
            len[i] = (byte) (n & 0xffL);
            n >>= 8;
        }
        md.update(len);
        md.update(data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
