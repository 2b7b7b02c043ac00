package unnamed;

public final class RsaStringEncryptor {

    // placeholder: the server's RSA public modulus, big-endian
    private static final byte[] modulusBytes = {
        (byte) 0x00
    };

    private static final byte[] exponentBytes = {
        (byte) 0x00, 
        (byte) 0x01,
        (byte) 0x00,
        (byte) 0x01
    };


    /**
     * Encrypts the string's bytes in the platform default charset and returns them Base64-encoded,
     * or null when encryption throws; callers must handle null.
     */
    public static String encrypt(String s) {
        BigNumber exp = new BigNumber(exponentBytes);
        BigNumber mod = new BigNumber(modulusBytes);
        byte[] data = s.getBytes();

        RsaParams rsaParams = new RsaParams(false, mod, exp);
        PaddedCipher rsa = new PaddedCipher(new RsaCipher());

        rsa.initialize(true, rsaParams);

        try {
            data = rsa.encrypt(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("RSA: failed - exception " + e.toString());
            data = null;
        }

        String encodedData = null;

        if (data != null)
            encodedData = Base64.encode(data);

        return encodedData;
    }

}
