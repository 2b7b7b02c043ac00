package unnamed;

/**
 * PKCS#1 v1.5 encryption padding (block type 2) in front of an RsaCipher.
 */
public final class PaddedCipher {
    /**
     * The 0x02 marker, the minimum of eight padding bytes and the 0x00 separator.
     */
    private static final int HEADER_LENGTH = 10;

    private RsaCipher cipher;
    private SeededRandom random = new SeededRandom();

    public PaddedCipher(RsaCipher cipher) {
        this.cipher = cipher;
    }

    public void initialize(boolean forEncryption, RsaParams params) {
        cipher.init(forEncryption, params);
    }

    /**
     * Pads the message to 0x00 0x02 PS 0x00 M, where PS are nonzero random bytes filling the block
     * to the modulus length, and encrypts it. The leading 0x00 is implicit: the block handed to the
     * cipher is its input block size, one byte shorter than the modulus.
     */
    public byte[] encrypt(byte[] in, int off, int len) throws Exception {
        int blockSize = cipher.getInputBlockSize();

        if (len > blockSize - HEADER_LENGTH) {
            throw new Exception("message too long for RSA block");
        }

        byte[] block = new byte[blockSize];
        int separator = blockSize - len - 1;

        random.fillBytes(block);
        block[0] = 2;

        for (int i = 1; i < separator; i++) {
            while (block[i] == 0) {
                block[i] = (byte) random.nextInt();
            }
        }

        block[separator] = 0;
        System.arraycopy(in, off, block, separator + 1, len);

        return cipher.processBlock(block, 0, blockSize);
    }
}
