/*
 * Checks presence between two phones, each listing the other under Friends: ann runs in a second
 * JVM through Remote and bob runs in this one. ann logs in with status choice 2, logs out, and
 * logs in again with choice 1. After each step, bob's group count and the image of row 1 are
 * compared by identity with Icons.getIcon(4, n). Finally bob subscribes to ann, and the test waits
 * until the server log shows the subscribed reply.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Job 7: the status chosen at login reaches the buddies, logins and logouts change their icons
 * and counts, and Subscribe is answered by the other phone itself.
 */
public class PresenceTest
{
    @Test
    public void statusLoginLogoutAndSubscribeReachTheBuddy() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        Emulator.createAccount(port, "bob", "pw");
        Emulator.addBuddies(port, "ann", "pw", "Friends/bob");
        Emulator.addBuddies(port, "bob", "pw", "Friends/ann");
        Remote ann = Remote.start(port, "Anonymous-Mode: no");
        ann.see("USERNAME");
        ann.choose("STATUS", 2);
        ann.login("ann", "pw");

        Emulator bob = Emulator.start(port, "Anonymous-Mode: no");
        bob.login("bob", "pw");
        bob.see("Friends(1/1)\nann\n");
        assertSame(Icons.getIcon(4, 1), ((List) bob.current()).getImage(1));

        ann.command("Logout");
        bob.see("Friends(0/1)\nann\n");
        assertSame(Icons.getIcon(4, 3), ((List) bob.current()).getImage(1));

        ann.see("USERNAME");
        ann.choose("STATUS", 1);
        ann.login("ann", "pw");
        bob.see("Friends(1/1)\nann\n");
        assertSame(Icons.getIcon(4, 0), ((List) bob.current()).getImage(1));

        bob.highlight("ann");
        bob.command("Subscribe");
        bob.waitFor("the answer", d -> String.join("\n", Emulator.serverLog).contains("/presence/properties/subscribed"));
        assertTrue(bob.see("Friends(1/1)\nann\n").length() > 0);
    }
}
