/*
 * Runs ann in this JVM while the server delivers messages from bob and cid through Emulator.send.
 * The first message opens a conversation; the second arrives while that conversation is open and
 * must be offered as Open Last Message on the buddy list beneath it. The same sequence is then
 * repeated with both messages sent while ann is logged out, to be delivered at her next login.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Job 9: a message that comes while another conversation is open waits behind "Open Last
 * Message"; messages sent while the user was offline arrive at login.
 */
public class UnreadMessagesTest
{
    /**
     * Inspects element 1 of BaseForm.screenStack, the list under the open conversation, because
     * the offer must appear there before the user goes back to it.
     */
    static void waitForTheListToOfferAMessage(Emulator phone) throws Exception
    {
        phone.waitFor("the buddy list behind to offer the message",
            d -> Emulator.text((Displayable) BaseForm.screenStack.elementAt(1)).contains("[Open Last Message]"));
    }

    @Test
    public void waitingAndOfflineMessagesOpen() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        Emulator.createAccount(port, "bob", "pw");
        Emulator.createAccount(port, "cid", "pw");
        Emulator.addBuddies(port, "ann", "pw", "Friends/bob", "Friends/cid");
        Emulator ann = Emulator.start(port, "Anonymous-Mode: no");
        ann.login("ann", "pw");

        Emulator.send(port, "bob", "pw", "ann", "first");
        ann.see("MESSAGE\n=\n--- History ---\nbob first\n");
        Emulator.send(port, "cid", "pw", "ann", "second");
        waitForTheListToOfferAMessage(ann);
        ann.command("Back");
        ann.see("[Open Last Message]");
        List list = (List) ann.current();
        // cid's row, row 2, must show Icons.getIcon(4, 3, true), compared by identity.
        assertSame(Icons.getIcon(4, 3, true), list.getImage(2));
        ann.command("Open Last Message");
        ann.see("MESSAGE\n=\n--- History ---\ncid second\n");
        ann.command("Back");
        ann.see("[Logout]");
        ann.command("Logout");
        ann.see("Logon screen");
        Emulator.send(port, "bob", "pw", "ann", "while away");
        Emulator.send(port, "cid", "pw", "ann", "me too");
        // enter is used instead of login, which waits for the buddy list's [Logout]; here the
        // conversation with the first offline message is expected to open instead.
        ann.enter("ann", "pw");
        ann.see("MESSAGE\n=\n--- History ---\nbob while away\n");
        waitForTheListToOfferAMessage(ann);
        ann.command("Back");
        ann.see("[Open Last Message]");
        ann.command("Open Last Message");
        ann.see("MESSAGE\n=\n--- History ---\ncid me too\n[");
    }
}
