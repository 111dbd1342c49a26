package app.control.launcher;

/**
 * IMA ADPCM for the walkie's 16 kHz mono voice: 4 bits a sample, two samples a byte (the first in
 * the low nibble), no header. An instance keeps the predictor across calls, for a stream sent in
 * frames; the static burst methods start fresh.
 */
public final class Adpcm {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
            307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
            1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
            20350, 22385, 24623, 27086, 29794, 32767};

    private int predictor;
    private int index;

    public byte[] encode(short[] pcm) {
        byte[] out = new byte[(pcm.length + 1) / 2];
        for (int i = 0; i < pcm.length; i++) {
            int step = STEP_TABLE[index];
            int diff = pcm[i] - predictor;
            int code = 0;
            if (diff < 0) { code = 8; diff = -diff; }
            int delta = step >> 3;
            if (diff >= step) { code |= 4; diff -= step; delta += step; }
            if (diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
            if (diff >= step >> 2) { code |= 1; delta += step >> 2; }
            advance(code, delta);
            if ((i & 1) == 0) out[i >> 1] = (byte) code;
            else out[i >> 1] |= (byte) (code << 4);
        }
        return out;
    }

    /** Decodes up to samples samples (at most two a byte). */
    public short[] decode(byte[] adpcm, int samples) {
        int n = Math.max(0, Math.min(samples, adpcm.length * 2));
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            int code = (i & 1) == 0 ? adpcm[i >> 1] & 0x0f : (adpcm[i >> 1] >> 4) & 0x0f;
            int step = STEP_TABLE[index];
            int delta = step >> 3;
            if ((code & 4) != 0) delta += step;
            if ((code & 2) != 0) delta += step >> 1;
            if ((code & 1) != 0) delta += step >> 2;
            advance(code, delta);
            out[i] = (short) predictor;
        }
        return out;
    }

    private void advance(int code, int delta) {
        predictor += (code & 8) != 0 ? -delta : delta;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        index = Math.max(0, Math.min(STEP_TABLE.length - 1, index + INDEX_TABLE[code]));
    }

    public static byte[] encodeBurst(short[] pcm) {
        return new Adpcm().encode(pcm);
    }

    public static short[] decodeBurst(byte[] adpcm, int samples) {
        return new Adpcm().decode(adpcm, samples);
    }

    /** How many samples a burst of these bytes holds. */
    public static int samplesIn(byte[] adpcm) {
        return adpcm.length * 2;
    }
}
