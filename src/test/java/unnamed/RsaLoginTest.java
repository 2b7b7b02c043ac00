package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 21: with "Auth-Type: RSA" the password travels RSA-encrypted and the login succeeds.
 */
public class RsaLoginTest
{
    @Test
    public void rsaLoginSucceedsAgainstTheServer() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "rosa", "pa55word");
        Emulator phone = Emulator.start(port, "Auth-Type: RSA", "Anonymous-Mode: no");

        String list = phone.login("rosa", "pa55word");
        assertTrue(list, list.startsWith("Online\n"));
    }
}
