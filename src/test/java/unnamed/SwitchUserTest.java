package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 17: after its confirmation, switching the user drops the anonymous identity and shows the
 * user name and password fields, from the logon screen and from the buddy list.
 */
public class SwitchUserTest
{
    @Test
    public void switchingUserShowsTheLoginFields() throws Exception
    {
        int port = Emulator.startServer();
        Remote other = Remote.start(port);
        other.newAnonymousAccount();
        other.command("Switch WebM User");
        other.see("This operation will disable your current Webmessenger account.");
        other.command("No");
        other.see("[Logout]");
        other.command("Switch WebM User");
        other.see("This operation will disable your current Webmessenger account.");
        other.command("Yes");
        assertFalse(other.see("Logon screen\nUSERNAME=\nPASSWORD=\n").contains("Switch WebM User"));

        Emulator phone = Emulator.start(port);
        phone.newAnonymousAccount();
        phone.command("Logout");
        phone.see("Logon screen\nSTATUS", "[Switch WebM User]");
        phone.command("Switch WebM User");
        phone.see("This operation will disable your current Webmessenger account.");
        phone.command("Yes");
        assertFalse(phone.see("Logon screen\nUSERNAME=\nPASSWORD=\n").contains("Switch WebM User"));
        assertFalse(Settings.getInstance().anonymousMode);
    }
}
