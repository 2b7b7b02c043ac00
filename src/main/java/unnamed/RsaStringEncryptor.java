/*
 * Encrypts a string with a fixed RSA public key through PaddedCipher over RsaCipher and returns
 * the ciphertext as Base64 text, or null if encryption throws.
 */
package unnamed;

public final class RsaStringEncryptor {

    // The stand-in server's RSA public modulus (stubs/StubServer.java), big-endian with a leading
    // zero byte; stubs/server-rsa-key.txt holds the matching private key.
    private static final byte[] modulusBytes = {
        (byte) 0x00, (byte) 0x9c, (byte) 0xd1, (byte) 0xf5, (byte) 0x7a, (byte) 0x94, (byte) 0xc1, (byte) 0x56,
        (byte) 0x53, (byte) 0xb5, (byte) 0xc6, (byte) 0x27, (byte) 0xb7, (byte) 0x24, (byte) 0x7b, (byte) 0xc7,
        (byte) 0x69, (byte) 0xb1, (byte) 0x98, (byte) 0xc0, (byte) 0x7d, (byte) 0xdb, (byte) 0x1d, (byte) 0x06,
        (byte) 0x07, (byte) 0x09, (byte) 0x24, (byte) 0x42, (byte) 0xfb, (byte) 0xed, (byte) 0xe3, (byte) 0x92,
        (byte) 0x6f, (byte) 0x1d, (byte) 0x76, (byte) 0x33, (byte) 0xa8, (byte) 0xab, (byte) 0x11, (byte) 0x0a,
        (byte) 0x9d, (byte) 0x1a, (byte) 0xb7, (byte) 0xdb, (byte) 0x09, (byte) 0x01, (byte) 0xc5, (byte) 0xa7,
        (byte) 0xb8, (byte) 0x5d, (byte) 0x0d, (byte) 0x3c, (byte) 0x2c, (byte) 0x95, (byte) 0xa8, (byte) 0x91,
        (byte) 0x24, (byte) 0x45, (byte) 0x53, (byte) 0x82, (byte) 0xbd, (byte) 0x15, (byte) 0x92, (byte) 0x99,
        (byte) 0xa5, (byte) 0xf9, (byte) 0x74, (byte) 0x25, (byte) 0xce, (byte) 0x1b, (byte) 0xd1, (byte) 0x5d,
        (byte) 0x2a, (byte) 0x8c, (byte) 0x13, (byte) 0xc8, (byte) 0x80, (byte) 0xbe, (byte) 0x89, (byte) 0x01,
        (byte) 0x91, (byte) 0x7a, (byte) 0x0b, (byte) 0x54, (byte) 0x71, (byte) 0xb7, (byte) 0xbb, (byte) 0xc4,
        (byte) 0xcf, (byte) 0x9d, (byte) 0xeb, (byte) 0x89, (byte) 0x40, (byte) 0xba, (byte) 0xf3, (byte) 0x4e,
        (byte) 0xde, (byte) 0x8a, (byte) 0x8a, (byte) 0x39, (byte) 0x56, (byte) 0x8f, (byte) 0x18, (byte) 0xe0,
        (byte) 0x71, (byte) 0x87, (byte) 0x5b, (byte) 0x8d, (byte) 0x5e, (byte) 0x0a, (byte) 0x46, (byte) 0x0d,
        (byte) 0x41, (byte) 0x9f, (byte) 0x9a, (byte) 0x41, (byte) 0x0e, (byte) 0xb6, (byte) 0xe5, (byte) 0x45,
        (byte) 0x0c, (byte) 0xbf, (byte) 0x1b, (byte) 0xdc, (byte) 0x2c, (byte) 0xaa, (byte) 0x61, (byte) 0x06,
        (byte) 0x8d
    };

    /**
     * Public exponent, passed to BigNumber in the same byte form as modulusBytes.
     */
    private static final byte[] exponentBytes = {
        (byte) 0x00, 
        (byte) 0x01,
        (byte) 0x00,
        (byte) 0x01
    };


    public static String encrypt(String s) {
        // Both key numbers are rebuilt on every call, and nothing is cached between calls.
        BigNumber exp = new BigNumber(exponentBytes);
        BigNumber mod = new BigNumber(modulusBytes);
        // String.getBytes uses the platform default charset, so the bytes encrypted for non-ASCII
        // text can differ between devices.
        byte[] data = s.getBytes();

        RsaParams rsaParams = new RsaParams(false, mod, exp);
        PaddedCipher rsa = new PaddedCipher(new RsaCipher());

        rsa.initialize(true, rsaParams);

        try {
            data = rsa.encrypt(data, 0, data.length);
        } catch (Exception e) {
            // Any failure is only logged; the caller gets null instead of an exception and must
            // check for it.
            System.out.println("RSA: failed - exception " + e.toString());
            data = null;
        }

        String encodedData = null;

        if (data != null)
            encodedData = Base64.encode(data);

        return encodedData;
    }

}
