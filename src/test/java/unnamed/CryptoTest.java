/*
 * Each check runs on seeded random data, so every run sees the same bytes. The login check reads
 * the server's key as hex from a stubs file and opens the login packet's client-channel header
 * with it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * The RSA login's crypto against the JDK's: SHA-1, PKCS#1 v1.5 encryption, Base64.
 */
public class CryptoTest
{
    @Test
    public void sha1MatchesTheJdk() throws Exception
    {
        Random random = new Random(7);
        // The lengths 55, 56, 63, 64 and 65 hit the SHA-1 padding edges: 55 bytes leave just room
        // for the 8-byte length in one 64-byte block, 56 force a second block, and 64 fill one
        // exactly.
        for (int length : new int[] { 0, 1, 3, 55, 56, 63, 64, 65, 119, 1000 }) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            HashDigest digest = new HashDigest();
            // The first half goes in as a range and the rest byte by byte, so both update paths
            // and the switch between them are covered.
            int half = length / 2;
            digest.update(data, 0, half);
            for (int i = half; i < length; i++) {
                digest.update(data[i]);
            }
            byte[] out = new byte[20];
            digest.doFinal(out, 0);
            assertArrayEquals("length " + length, MessageDigest.getInstance("SHA-1").digest(data), out);
        }
    }

    @Test
    public void paddedRsaDecryptsWithTheJdk() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // Modulus and exponent come from toByteArray as big-endian two's-complement bytes, which
        // may start with a zero byte.
        RsaParams params = new RsaParams(false, new BigNumber(key.getModulus().toByteArray()),
            new BigNumber(key.getPublicExponent().toByteArray()));
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, pair.getPrivate());

        // 117 is the most a 1024-bit (128-byte) block holds after PKCS#1 v1.5's 11 bytes of
        // padding; 0 checks an empty message.
        for (int length : new int[] { 0, 1, 20, 117 }) {
            byte[] message = new byte[length];
            new Random(length).nextBytes(message);
            PaddedCipher cipher = new PaddedCipher(new RsaCipher());
            cipher.initialize(true, params);
            byte[] encrypted = cipher.encrypt(message, 0, length);
            // The output is one full 128-byte block whatever the input length.
            assertEquals(128, encrypted.length);
            assertArrayEquals(message, jdk.doFinal(encrypted));
        }
        PaddedCipher cipher = new PaddedCipher(new RsaCipher());
        cipher.initialize(true, params);
        try {
            // 118 bytes is one over the limit, so encrypt must throw with "too long" in its
            // message.
            cipher.encrypt(new byte[118], 0, 118);
            throw new AssertionError("a message too long for the block was encrypted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("too long"));
        }
    }

    @Test
    public void theLoginPasswordOpensWithTheServersKey() throws Exception
    {
        Map<String, String> key = new HashMap<>();
        // Lines look like name=hexvalue; lines starting with # or lacking = are skipped, and each
        // line is split at its first =.
        for (String line : Files.readAllLines(Paths.get("stubs/server-rsa-key.txt"))) {
            if (!line.startsWith("#") && line.contains("=")) {
                key.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
            new BigInteger(key.get("modulus"), 16), new BigInteger(key.get("private-exponent"), 16)));
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, privateKey);

        // With the tuple's third field set to rsa, the client-channel header must be Base64
        // ciphertext that the server's private key opens to the password.
        String channel = IqSender.buildLoginPacket(new Tuple("ann", "s3cret", "rsa"), null, "J2ME_SKYPE").getHeader("client-channel");
        assertEquals("s3cret", new String(jdk.doFinal(java.util.Base64.getDecoder().decode(channel)), StandardCharsets.UTF_8));
    }

    @Test
    public void base64MatchesTheJdk()
    {
        // Lengths 0 to 7 cover each remainder modulo 3 at least twice, so both padded endings and
        // the unpadded one are checked.
        for (int length = 0; length < 8; length++) {
            byte[] data = new byte[length];
            new Random(length).nextBytes(data);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), Base64.encode(data));
        }
    }
}
