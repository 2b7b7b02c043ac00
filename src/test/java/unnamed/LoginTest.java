/*
 * Checks logging in against a local server: a wrong password shows an error alert that leaves both
 * fields empty once dismissed, and the right password with the second status chosen opens the
 * buddy list titled Away.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: logging in with an existing account, and a wrong password.
 */
public class LoginTest
{
    @Test
    public void loginShowsTheBuddyListTitledWithTheStatusAndAWrongPasswordClearsTheFields() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "walter", "secret1");
        Emulator phone = Emulator.start(port, "Anonymous-Mode: no", "MIDlet-Version: 3.4");

        phone.enter("walter", "wrong");
        phone.see("Wrong user name or password! Try again!");
        phone.dismiss();
        String logon = phone.see("USERNAME");
        assertTrue(logon, logon.contains("USERNAME=\nPASSWORD=\n"));

        phone.set("USERNAME", "walter");
        phone.set("PASSWORD", "secret1");
        phone.choose("STATUS", 1);
        phone.command("Login");
        String list = phone.see("[Logout]");
        assertTrue(list, list.startsWith("Away\n"));
        // The descriptor line MIDlet-Version: 3.4 set above must reach the user agent as 3 and 4.
        assertEquals("the user agent's version", "3.4", UserAgent.verMajor + "." + UserAgent.verMinor);
    }
}
