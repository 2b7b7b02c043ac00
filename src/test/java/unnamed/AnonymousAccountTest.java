package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: "No" to the existing-account question registers a generated account and logs in with it.
 */
public class AnonymousAccountTest
{
    @Test
    public void noRegistersAGeneratedAccountAndShowsTheBuddyList() throws Exception
    {
        int port = Emulator.startServer();
        Emulator phone = Emulator.start(port);

        String list = phone.newAnonymousAccount();
        assertTrue(list, list.startsWith("Online\n  Empty BuddyList\n"));

        assertEquals(8, BaseForm.localUserId.length());
        String reply = Emulator.request(port, "/authentication/login", "",
            "user:" + BaseForm.localUserId, "client-channel:" + BaseForm.loginName, "authenticate:PLAIN");
        assertTrue(reply, reply.startsWith("HTTP/1.1 204 "));
    }
}
