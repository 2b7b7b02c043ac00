/*
 * One server holds ann with bob in Friends, a spare account cid, and max with twenty buddies b0 to
 * b19 in the group Many. The shared phone logs in as ann or max and logs out at the end of each
 * test, so the other test starts from the logon screen. The first test adds cid and then tries an
 * unknown id; the second runs into the twenty-buddy limit.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: AddBuddyForm adds a buddy on the server and to the list; an unknown user is refused; the
 * free version keeps to 20 buddies. Each test logs in and out.
 */
public class AddBuddyTest
{
    static int port;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception
    {
        port = Emulator.startServer();
        Emulator.createAccount(port, "bob", "pw");
        Emulator.createAccount(port, "cid", "pw");
        Emulator.createAccount(port, "ann", "pw");
        Emulator.addBuddies(port, "ann", "pw", "Friends/bob");
        // Entries take the form group/id, so Many/b0 to Many/b19 fill max's list to exactly 20.
        String[] twenty = new String[20];
        for (int i = 0; i < 20; i++) {
            Emulator.createAccount(port, "b" + i, "pw");
            twenty[i] = "Many/b" + i;
        }
        Emulator.createAccount(port, "max", "pw");
        Emulator.addBuddies(port, "max", "pw", twenty);
        phone = Emulator.start(port, "Anonymous-Mode: no");
    }

    @Test
    public void addedBuddyShowsInItsGroupAndAnUnknownOneIsRefused() throws Exception
    {
        phone.login("ann", "pw");
        phone.see("Friends(0/1)\nbob\n");
        phone.highlight("bob");
        phone.command("Add buddy");
        // With bob highlighted, the form must come prefilled with bob's group Friends; the screen
        // text is the assertion message.
        assertTrue(phone.see("ID:="), phone.text().contains("Group:=Friends\n"));
        phone.set("ID:", "cid");
        phone.set("Nickname:", "Cid C.");
        phone.command("Add");
        // Friends goes from 0/1 to 0/2 because cid is a member but offline, and cid is listed
        // under the nickname.
        phone.see("Friends(0/2)\nbob\nCid C.\n");
        // Gives the server time to log the presence subscription that the add triggers before the
        // log is searched.
        Thread.sleep(300);
        assertTrue(String.join("\n", Emulator.serverLog), String.join("\n", Emulator.serverLog).contains("/presence/properties/subscribe"));

        phone.command("Add buddy");
        phone.see("ID:=");
        phone.set("ID:", "nobody");
        phone.command("Add");
        phone.see("Unable to add buddy!!!");
        phone.dismiss();
        phone.command("Logout");
        phone.see("Logon screen");
    }

    @Test
    public void theFreeVersionAddsNoMoreThanTwentyBuddies() throws Exception
    {
        phone.login("max", "pw");
        phone.see("Many(0/20)");
        phone.command("Add buddy");
        // With 20 buddies already in the list, Add buddy shows the limit alert instead of the
        // form.
        phone.see("The free version of the software allows you to have no more than 20 buddies in your buddy list!");
        phone.dismiss();
        phone.command("Logout");
        phone.see("Logon screen");
    }
}
