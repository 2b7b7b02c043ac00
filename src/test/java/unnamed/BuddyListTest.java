/*
 * ann's phone lists two groups, Friends with bob and cid and Work with dan, while bob is logged in
 * from a second phone, so only one buddy is online. The test checks the rows and counts, the
 * icons, collapsing Friends by selecting it, and the Hide/Show Offline toggle.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Job 4: groups with their online/member counts, buddies with status icons, collapsing a group,
 * hiding offline buddies.
 */
public class BuddyListTest
{
    @Test
    public void groupsCountCollapseAndOfflineBuddiesHide() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "bob", "pw");
        Emulator.createAccount(port, "cid", "pw");
        Emulator.createAccount(port, "dan", "pw");
        Emulator.createAccount(port, "ann", "pw");
        Emulator.addBuddies(port, "ann", "pw", "Friends/bob", "Friends/cid", "Work/dan");
        Remote bob = Remote.start(port, "Anonymous-Mode: no");
        bob.login("bob", "pw");

        Emulator ann = Emulator.start(port, "Anonymous-Mode: no");
        ann.login("ann", "pw");
        // A status row comes first, then each group with its online/member count followed by its
        // buddies.
        String rows = "Online\nFriends(1/2)\nbob\ncid\nWork(0/1)\ndan\n";
        ann.see(rows);
        List list = (List) ann.current();
        // Row 1 is bob (online, code 4) and row 2 is cid (offline, code 3); the second icon
        // argument follows the status codes that BuddyModelTest checks.
        assertSame(Icons.getIcon(4, 4), list.getImage(1));
        assertSame(Icons.getIcon(4, 3), list.getImage(2));
        // Group rows carry the toggle icon, false while the group is expanded.
        assertSame(Icons.getToggleIcon(false), list.getImage(0));

        ann.select("Friends");
        ann.see("Online\nFriends(1/2)\nWork(0/1)\ndan\n");
        assertSame(Icons.getToggleIcon(true), ((List) ann.current()).getImage(0));
        ann.select("Friends");
        ann.see(rows);

        ann.command("Hide Offline");
        // Hiding offline buddies drops cid and dan but keeps the Work row and every count; the
        // trailing "[" waits for the command list.
        String hidden = ann.see("Online\nFriends(1/2)\nbob\nWork(0/1)\n[");
        assertTrue(hidden, hidden.contains("[Show Offline]") && !hidden.contains("[Hide Offline]"));
        ann.command("Show Offline");
        ann.see(rows, "[Hide Offline]");
    }
}
