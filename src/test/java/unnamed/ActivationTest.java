/*
 * Drives one phone, started with anonymous mode off against a fresh server that holds the account
 * ann, through activation and app-lifecycle checks. Both tests share the static phone, so what one
 * test leaves on screen is where the other starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 18: Activate shows the Application ID and refuses keys that are malformed or do not
 * verify. Job 19: Minimize, pause and resume keep the screens.
 */
public class ActivationTest
{
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        phone = Emulator.start(port, "Anonymous-Mode: no");
    }

    @Test
    public void wrongKeysAreRefused() throws Exception
    {
        // Each of the two keys must be refused; after the alert is dismissed, Activate must be
        // offered again for the next round.
        for (String key : new String[] { "123", "12345" }) {
            phone.see("[Activate]");
            phone.command("Activate");
            // The shown Application ID must equal the expiration manager's time token, which is
            // read live rather than hard-coded.
            phone.see("Activate Screen\nApplication ID: " + ExpirationManager.getInstance().getTimeToken() + "\nEnter Your license key: =\n");
            phone.set("Enter Your license key: ", key);
            phone.command("Commit");
            phone.see("Invalid key!");
            phone.dismiss();
        }
        // A refused key must leave activation off.
        assertFalse(ExpirationManager.getInstance().codeSetActive);
        phone.see("[Activate]");
    }

    @Test
    public void minimizeAndPauseKeepTheScreens() throws Exception
    {
        phone.login("ann", "pw");
        Displayable list = phone.current();
        // Screen-stack depth before minimizing; the lifecycle calls must neither push nor pop
        // screens.
        int screens = BaseForm.screenStack.size();

        phone.command("Minimize");
        // startApp, pauseApp and startApp run on the event thread, the way the platform calls
        // them; checked exceptions are wrapped so the lambda can throw them.
        phone.onEventThread(() -> {
            try {
                MIDletBridge.getMIDletAccess(phone.midlet).startApp();
                MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
                MIDletBridge.getMIDletAccess(phone.midlet).startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The very same Displayable instance must come back, not just a screen that looks equal.
        assertSame(list, phone.waitFor("the buddy list", d -> d == list));
        assertEquals(screens, BaseForm.screenStack.size());
        // Account Info still names ann, so the session outlived the pause.
        phone.command("Account Info");
        phone.see("Account Info\nUser Name:=ann\n");
    }
}
