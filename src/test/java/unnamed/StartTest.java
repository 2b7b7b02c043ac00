/*
 * Starts the emulator on port 1 with no descriptor properties, answers Yes to the account
 * question, and checks that the logon screen opens with empty fields and Online chosen.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the MIDlet started in the emulator shows the logon screen.
 */
public class StartTest
{
    @Test
    public void anonymousStartAsksForAnAccountThenShowsTheLogonFields() throws Exception
    {
        Emulator phone = Emulator.start(1);
        phone.waitFor("Do you have an existing Webmessenger account?");

        phone.command("Yes");
        String logon = Emulator.text(phone.waitFor("USERNAME"));
        assertTrue(logon, logon.startsWith("Logon screen\nUSERNAME=\nPASSWORD=\nSTATUS [x] Online [ ] Away"));
    }
}
