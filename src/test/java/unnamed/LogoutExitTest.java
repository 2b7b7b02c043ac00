/*
 * Checks that Logout brings back the logon screen, that logging in again still works, and that
 * Exit ends the MIDlet, run here through Remote with the --quit option.
 */
package unnamed;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 19: Logout returns to the logon screen; Exit ends the MIDlet.
 */
public class LogoutExitTest
{
    @Test
    public void logoutReturnsToTheLogonScreenAndExitEndsTheMidlet() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "lou", "pw");
        Remote phone = Remote.start(Arrays.asList(), port, "Anonymous-Mode: no", "--quit");

        phone.login("lou", "pw");
        phone.command("Logout");
        phone.see("Logon screen");
        phone.login("lou", "pw");
        phone.command("Exit");
        phone.waitForExit();
    }
}
