/*
 * ann and bob each register a foreign account on the network of type 6; ann's list holds frank.sky
 * (bob's foreign id), ghost, bob.sky and carol.sky, all in the group Skype. ann calls from her
 * buddy list and bob's second phone answers, and the outcome is checked in the call statuses the
 * server logs. The conference test reaches the buddy list's private model by reflection and opens
 * the invite screen directly.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 13 and 15: calls to buddies of the network of type 6, an incoming call answered, a
 * failing call, and the network conference of up to 3 buddies.
 */
public class CallsTest
{
    static Emulator ann;
    static Remote bob;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        Emulator.createAccount(port, "bob", "pw");
        // ann's foreign id anna.sky is the caller name bob sees; bob's is frank.sky, so calling
        // that buddy rings bob's phone.
        Emulator.registerForeign(port, "ann", "pw", "skype", "anna.sky", "annapass");
        Emulator.registerForeign(port, "bob", "pw", "skype", "frank.sky", "frankpass");
        Emulator.addBuddies(port, "ann", "pw", "Skype/skype/frank.sky", "Skype/skype/ghost", "Skype/skype/bob.sky", "Skype/skype/carol.sky");
        bob = Remote.start(port, "Anonymous-Mode: no");
        bob.login("bob", "pw");
        ann = Emulator.start(port, "Anonymous-Mode: no");
        ann.login("ann", "pw");
    }

    static void serverPushed(String text) throws Exception
    {
        ann.waitFor("the push " + text, d -> String.join("\n", Emulator.serverLog).contains(text));
    }

    @Test
    public void callsRingTheOtherPhoneAndAFailingCallSaysSo() throws Exception
    {
        ann.highlight("skype/frank.sky");
        ann.command("Call");
        bob.see("anna.sky is calling you.", "[Accept]");
        bob.command("Accept");
        bob.see("[Logout]");
        // Accepting makes the server log "call status: 200 OK"; rejecting below logs 603 Declined.
        serverPushed("call status: 200 OK");

        ann.command("Call");
        bob.see("anna.sky is calling you.");
        bob.command("Reject");
        serverPushed("call-reject status: 603 Declined");

        // No one registered ghost, so the call fails on ann's own phone with an alert.
        ann.highlight("skype/ghost");
        ann.command("Call");
        ann.see("Call error!");
        ann.dismiss();

        ann.command("Add buddy");
        ann.see("ID:=");
        ann.set("ID:", "nobody.sky");
        // Choice 1 of Network is the foreign network, so the server looks for nobody.sky there and
        // refuses it.
        ann.choose("Network:", 1);
        ann.command("Add");
        ann.see("User nobody.sky does not exists in SKYPE!");
        ann.dismiss();
    }

    @Test
    public void aNetworkConferenceCallsUpToThreeBuddies() throws Exception
    {
        // The command is missing from the menu, so the test opens the invite screen itself.
        assertFalse("the free version offers no network conference", ann.see("[Logout]").contains("Skype Conference"));

        ann.highlight("skype/frank.sky");
        BuddyListScreen list = (BuddyListScreen) ann.current();
        // buddyListModel is private; reflection gets the model so ConferenceInvite2 can be handed
        // the highlighted entry.
        Field field = BuddyListScreen.class.getDeclaredField("buddyListModel");
        field.setAccessible(true);
        SortedItemModel model = (SortedItemModel) field.get(list);
        // Runs on the event thread because it builds screens.
        ann.onEventThread(() -> new ConferenceInvite2().showInvite(model.sortedAt(list.getSelectedIndex()), model));

        ann.see("You are allowed to select no more than 3 buddies.");
        ann.command("OK");
        // All four buddies appear in name order, with frank.sky ticked because it was highlighted.
        ann.see("Select Buddies\n [ ] skype/bob.sky [ ] skype/carol.sky [x] skype/frank.sky [ ] skype/ghost");
        ann.choose("", 0);
        ann.choose("", 1);
        // Ticking 0, 1 and 3 on top of frank makes four, one over the limit of 3, so Call is
        // refused; unticking 3 (ghost) leaves three and the call rings bob through frank.sky.
        ann.choose("", 3);
        ann.command("Call");
        ann.see("Too much selected buddies! You are allowed to select no more than 3 buddies.");
        ann.dismiss();
        ann.choose("", 3);
        ann.command("Call");
        bob.see("anna.sky is calling you.");
        bob.command("Reject");
        bob.see("[Logout]");
    }
}
