package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: the conference number and code are kept, the chosen buddies get the invitation as a
 * message, an invitee is offered to dial in, and the inviter dials once all were invited.
 */
public class ConferenceTest
{
    @Test
    public void invitationsGoOutAndTheInviterDials() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        Emulator.createAccount(port, "bob", "pw");
        Emulator.createAccount(port, "cid", "pw");
        Emulator.addBuddies(port, "ann", "pw", "Friends/bob", "Friends/cid");
        Remote bob = Remote.start(port, "Anonymous-Mode: no");
        bob.login("bob", "pw");
        Emulator ann = Emulator.start(port, "Anonymous-Mode: no");
        StandardOut out = StandardOut.capture();
        ann.login("ann", "pw");

        ann.command("Conference Settings");
        ann.see("Conference Number:=");
        ann.command("Save");
        ann.see("Conference Number is empty!");
        ann.dismiss();
        ann.set("Conference Number:", "5550100");
        ann.set("Conference Code:", "42");
        ann.command("Save");
        ann.see("[Logout]");

        ann.highlight("bob");
        ann.command("Conference");
        ann.see("Do you want to add other participants to this conference?");
        ann.command("OK");
        String selection = ann.see("Select Buddies", " [x] bob");
        assertTrue("an offline buddy is not offered", !selection.contains("cid"));
        // An invitation that arrives meanwhile shows its own number and leaves ann's alone.
        Emulator.send(port, "cid", "pw", "ann", "<conference>call: 5550199;conference code: 7; time: now; participants: ;");
        ann.see("User cid has invited you to join a conference. Do you want to dial in now? Number: 5550199, code: 7");
        ann.command("Cancel");
        ann.see("Select Buddies");
        ann.command("Done");
        ann.waitFor("the call", d -> out.text().contains("tel:5550100;postd=ppp42"));

        bob.see("User ann has invited you to join a conference. Do you want to dial in now? Number: 5550100, code: 42");
        bob.command("Yes");
        bob.see("[Logout]");
    }
}
