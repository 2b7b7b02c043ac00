package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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

        assertEquals(8, BaseForm.userName.length());
        String reply = Emulator.request(port, "/authentication/login", "",
            "user:" + BaseForm.userName, "client-channel:" + BaseForm.password, "authenticate:PLAIN");
        assertTrue(reply, reply.startsWith("HTTP/1.1 204 "));
    }

    @Test
    public void generatedNamesAndPasswordsDrawEveryCharacterEvenly() throws Exception
    {
        Method random = LogonScreen.class.getDeclaredMethod("randomAlphanumeric", int.class);
        random.setAccessible(true);
        int[] counts = new int[128];
        for (int i = 0; i < 45000; i++) {
            for (char c : ((String) random.invoke(null, 8)).toCharArray()) {
                counts[c]++;
            }
        }
        // 10000 of each of the 36 characters (the spread is about 100); a byte taken modulo 36
        // would give '0' to '3' 11250 each.
        for (char c : "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray()) {
            assertTrue(c + ": " + counts[c], Math.abs(counts[c] - 10000) < 600);
        }
    }
}
