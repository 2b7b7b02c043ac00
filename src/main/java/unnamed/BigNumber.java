package unnamed;

/**
 * An immutable non-negative integer of any size, with just the operations RSA encryption needs.
 */
public final class BigNumber {
    private static final long MASK = 0xffffffffL;

    /**
     * Magnitude in 32-bit limbs, least significant first, without zero limbs at the top.
     */
    private int[] mag;

    /**
     * Reads a big-endian number. The bytes are taken as an unsigned magnitude, so the leading 0x00
     * of a positive two's-complement encoding is simply ignored.
     */
    public BigNumber(byte[] bytes) {
        int start = 0;
        while ((start < bytes.length) && (bytes[start] == 0)) {
            start++;
        }

        mag = new int[(bytes.length - start + 3) / 4];

        for (int i = start; i < bytes.length; i++) {
            int k = bytes.length - 1 - i;
            mag[k >> 2] |= (bytes[i] & 0xff) << ((k & 3) << 3);
        }
    }

    private BigNumber(int[] limbs) {
        mag = new int[length(limbs)];
        System.arraycopy(limbs, 0, mag, 0, mag.length);
    }

    public int bitLength() {
        if (mag.length == 0) {
            return 0;
        }

        int bits = (mag.length - 1) * 32;
        for (int top = mag[mag.length - 1]; top != 0; top >>>= 1) {
            bits++;
        }

        return bits;
    }

    public int compareTo(BigNumber other) {
        return compare(mag, mag.length, other.mag, other.mag.length);
    }

    /**
     * Returns this^exponent mod modulus by left-to-right square-and-multiply.
     */
    public BigNumber modPow(BigNumber exponent, BigNumber modulus) {
        int[] m = modulus.mag;
        int[] base = remainder(mag, m);
        int[] result = remainder(new int[] { 1 }, m);

        for (int i = exponent.bitLength() - 1; i >= 0; i--) {
            result = remainder(multiply(result, result), m);

            if (((exponent.mag[i >>> 5] >>> (i & 31)) & 1) != 0) {
                result = remainder(multiply(result, base), m);
            }
        }

        return new BigNumber(result);
    }

    /**
     * Big-endian magnitude in as few bytes as possible; zero gives an empty array.
     */
    public byte[] toByteArray() {
        byte[] out = new byte[(bitLength() + 7) / 8];
        for (int k = 0; k < out.length; k++) {
            out[out.length - 1 - k] = (byte) (mag[k >> 2] >>> ((k & 3) << 3));
        }

        return out;
    }

    /** Number of limbs without the zero limbs at the top. */
    private static int length(int[] a) {
        int n = a.length;
        while ((n > 0) && (a[n - 1] == 0)) {
            n--;
        }

        return n;
    }

    private static int compare(int[] a, int aLen, int[] b, int bLen) {
        if (aLen != bLen) {
            return (aLen < bLen) ? -1 : 1;
        }

        for (int i = aLen - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return ((a[i] & MASK) < (b[i] & MASK)) ? -1 : 1;
            }
        }

        return 0;
    }

    /** Schoolbook product; the result may have zero limbs at the top. */
    private static int[] multiply(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        for (int i = 0; i < a.length; i++) {
            long ai = a[i] & MASK;
            long carry = 0;

            for (int j = 0; j < b.length; j++) {
                // At most (2^32-1)^2 + 2 * (2^32-1) = 2^64 - 1, so it fits as an unsigned long.
                long t = ai * (b[j] & MASK) + (r[i + j] & MASK) + carry;
                r[i + j] = (int) t;
                carry = t >>> 32;
            }

            r[i + b.length] = (int) carry;
        }

        return r;
    }

    /**
     * Returns u mod v by long division in base 2^32 (Knuth's algorithm D without the quotient).
     */
    private static int[] remainder(int[] u, int[] v) {
        int n = length(v);
        int uLen = length(u);
        if (n == 0) {
            throw new ArithmeticException("modulus is zero");
        }

        if (compare(u, uLen, v, n) < 0) {
            return new BigNumber(u).mag;
        }

        // Shift both so the divisor's top bit is set; each quotient guess is then at most 2 too big.
        int s = 0;
        for (int top = v[n - 1]; top > 0; top <<= 1) {
            s++;
        }

        int[] vn = shiftLeft(v, n, s, n);
        int[] un = shiftLeft(u, uLen, s, uLen + 1);
        long vTop = vn[n - 1] & MASK;

        for (int j = uLen - n; j >= 0; j--) {
            long num = ((un[j + n] & MASK) << 32) | (un[j + n - 1] & MASK);
            long qHat;
            if (num >= 0) {
                qHat = num / vTop;
            } else {
                // num is 2^63 or more: halve it for the signed division, then fix the last bit.
                qHat = ((num >>> 1) / vTop) << 1;
                if (num - qHat * vTop >= vTop) {
                    qHat++;
                }
            }

            if (qHat > MASK) {
                qHat = MASK;
            }

            // un[j .. j+n] -= qHat * vn; top ends up holding the signed top limb.
            long carry = 0;
            long borrow = 0;

            for (int i = 0; i < n; i++) {
                long p = qHat * (vn[i] & MASK) + carry;
                carry = p >>> 32;
                long t = (un[i + j] & MASK) - (p & MASK) - borrow;
                un[i + j] = (int) t;
                borrow = (t < 0) ? 1 : 0;
            }

            long top = (un[j + n] & MASK) - carry - borrow;

            // The guess was too big: add the divisor back until the partial remainder is non-negative.
            while (top < 0) {
                long c = 0;

                for (int i = 0; i < n; i++) {
                    long t = (un[i + j] & MASK) + (vn[i] & MASK) + c;
                    un[i + j] = (int) t;
                    c = t >>> 32;
                }

                top += c;
            }

            un[j + n] = (int) top;
        }

        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = (s == 0) ? un[i] : ((un[i] >>> s) | (un[i + 1] << (32 - s)));
        }

        return new BigNumber(r).mag;
    }

    /** Copies the first len limbs of a, shifted left by s bits (0-31), into outLen limbs. */
    private static int[] shiftLeft(int[] a, int len, int s, int outLen) {
        int[] out = new int[outLen];
        for (int i = 0; i < len; i++) {
            out[i] |= a[i] << s;

            if ((s != 0) && (i + 1 < outLen)) {
                out[i + 1] = a[i] >>> (32 - s);
            }
        }

        return out;
    }
}
