/*
 * Drives a full delete on a fresh local test server: ann has bob and cid under Friends, highlights
 * bob, runs Delete buddy and confirms. Only cid must remain, both at once and after logging out
 * and back in.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: "Delete buddy", once confirmed, removes the buddy on the server and from the list.
 */
public class DeleteBuddyTest
{
    @Test
    public void confirmedDeleteRemovesTheBuddyForGood() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "bob", "pw");
        Emulator.createAccount(port, "cid", "pw");
        Emulator.createAccount(port, "ann", "pw");
        Emulator.addBuddies(port, "ann", "pw", "Friends/bob", "Friends/cid");
        Emulator phone = Emulator.start(port, "Anonymous-Mode: no");

        phone.login("ann", "pw");
        phone.see("Friends(0/2)\nbob\ncid\n");
        phone.highlight("bob");
        phone.command("Delete buddy");
        phone.see("Are you sure you want to delete bob ?");
        phone.command("Delete");
        phone.see("Online\nFriends(0/1)\ncid\n");

        phone.command("Logout");
        String list = phone.login("ann", "pw");
        // The trailing "[" means the commands follow cid directly, so the list has no further
        // rows.
        assertTrue(list, phone.see("Online\nFriends(0/1)\ncid\n[").length() > 0);
    }
}
