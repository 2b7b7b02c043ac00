package unnamed;

/**
 * SHA-1 (FIPS 180) on top of BlockDigest: 512-bit blocks of 16 big-endian words, 20-byte digest.
 */
public final class HashDigest extends BlockDigest {
    private static final int DIGEST_LENGTH = 20;

    private int h1, h2, h3, h4, h5;

    /**
     * Message schedule: the first 16 words come from processWord, the rest are expanded per block.
     */
    private int[] x = new int[80];
    private int xOff;

    public HashDigest() {
        reset();
    }

    public static int getDigestSize() {
        return DIGEST_LENGTH;
    }

    public void processWord(byte[] in, int off) {
        x[xOff++] = ((in[off] & 0xff) << 24) | ((in[off + 1] & 0xff) << 16)
                | ((in[off + 2] & 0xff) << 8) | (in[off + 3] & 0xff);

        if (xOff == 16) {
            processBlock();
        }
    }

    public void processLength(long bitLength) {
        // The 64-bit length takes the last two words; with no room left it goes in an extra block.
        if (xOff > 14) {
            processBlock();
        }

        x[14] = (int) (bitLength >>> 32);
        x[15] = (int) bitLength;
    }

    /**
     * Completes the hash, writes the 20-byte digest at outOff and resets for a new message.
     */
    public int doFinal(byte[] out, int outOff) {
        finish();

        intToBytes(h1, out, outOff);
        intToBytes(h2, out, outOff + 4);
        intToBytes(h3, out, outOff + 8);
        intToBytes(h4, out, outOff + 12);
        intToBytes(h5, out, outOff + 16);

        reset();

        return DIGEST_LENGTH;
    }

    public void reset() {
        super.reset();

        h1 = 0x67452301;
        h2 = 0xefcdab89;
        h3 = 0x98badcfe;
        h4 = 0x10325476;
        h5 = 0xc3d2e1f0;

        xOff = 0;
        for (int i = 0; i < x.length; i++) {
            x[i] = 0;
        }
    }

    public void processBlock() {
        for (int i = 16; i < 80; i++) {
            int t = x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16];
            x[i] = (t << 1) | (t >>> 31);
        }

        int a = h1;
        int b = h2;
        int c = h3;
        int d = h4;
        int e = h5;

        for (int i = 0; i < 80; i++) {
            int f;

            if (i < 20) {
                f = ((b & c) | (~b & d)) + 0x5a827999;
            } else if (i < 40) {
                f = (b ^ c ^ d) + 0x6ed9eba1;
            } else if (i < 60) {
                f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
            } else {
                f = (b ^ c ^ d) + 0xca62c1d6;
            }

            int t = ((a << 5) | (a >>> 27)) + f + e + x[i];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        h1 += a;
        h2 += b;
        h3 += c;
        h4 += d;
        h5 += e;

        xOff = 0;
        for (int i = 0; i < 16; i++) {
            x[i] = 0;
        }
    }

    private static void intToBytes(int n, byte[] out, int off) {
        out[off]     = (byte) (n >>> 24);
        out[off + 1] = (byte) (n >>> 16);
        out[off + 2] = (byte) (n >>> 8);
        out[off + 3] = (byte) n;
    }
}
