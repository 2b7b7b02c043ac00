package unnamed;

/**
 * Raw RSA: raises a block, read as a big-endian number, to the key's exponent modulo its modulus.
 */
public final class RsaCipher {
    private boolean forEncryption;
    private RsaParams key;

    public void init(boolean forEncryption, RsaParams params) {
        this.forEncryption = forEncryption;
        this.key = params;
    }

    public int getInputBlockSize() {
        // When encrypting, one byte less than the modulus keeps every input below it.
        return forEncryption ? modulusLength() - 1 : modulusLength();
    }

    public int getOutputBlockSize() {
        return forEncryption ? modulusLength() : modulusLength() - 1;
    }

    /**
     * Returns in[off .. off+len) ^ exponent mod modulus, left-padded with zeros to the output block
     * size.
     */
    public byte[] processBlock(byte[] in, int off, int len) {
        byte[] block = new byte[len];
        System.arraycopy(in, off, block, 0, len);

        BigNumber input = new BigNumber(block);

        if (input.compareTo(key.modulus) >= 0) {
            throw new IllegalArgumentException("input too large for RSA cipher");
        }

        byte[] result = input.modPow(key.exponent, key.modulus).toByteArray();
        byte[] out = new byte[Math.max(result.length, getOutputBlockSize())];

        System.arraycopy(result, 0, out, out.length - result.length, result.length);

        return out;
    }

    private int modulusLength() {
        return (key.modulus.bitLength() + 7) / 8;
    }
}
