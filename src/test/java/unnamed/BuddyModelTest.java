/*
 * Tests the buddy-list model without a server: replies are built as raw HTTP text and parsed, or
 * buddies are put straight into a SortedItemModel. rows flattens the sorted view into one line, so
 * order, labels and group counts are compared in a single assertion. The emulator is started once,
 * with port 1, before any test runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the buddy list rests on: parsing the buddy list and presence, the status codes, the
 * sorted model's order, counts, hiding and the buddy limit.
 */
public class BuddyModelTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start(1);
    }

    static ServerResponse reply(String status, String path, String body)
    {
        // content-length counts UTF-8 bytes rather than chars, as HTTP defines it, so a non-ASCII
        // body would still get the right length.
        int length = body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        return ProtocolTest.response("HTTP/1.1 " + status + "\r\nservice-type:" + path + "\r\ncontent-length:" + length + "\r\n\r\n" + body);
    }

    static String rows(SortedItemModel model)
    {
        StringBuilder sb = new StringBuilder();
        // Each sorted entry adds its label, and a group (Buddy2) adds (online/members), as in
        // "Friends(1/2)"; entries are joined by spaces and trimmed.
        for (int i = 0; i < model.getSortedCount(); i++) {
            Rankable r = model.sortedAt(i);
            sb.append(r.getLabel());
            if (r instanceof Buddy2) {
                sb.append('(').append(((Buddy2) r).onlineCount).append('/').append(((Buddy2) r).memberCount).append(')');
            }
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    static Buddy buddy(SortedItemModel model, String id, String group, String status)
    {
        Buddy buddy = new Buddy(id, null, group);
        // The buddy is put in first and updateStatus is called after setStatus, so the model
        // re-sorts and recounts; a null status leaves the buddy as it was created.
        model.putBuddy(buddy, true);
        if (status != null) {
            buddy.setStatus(status);
            model.updateStatus(buddy);
        }
        return buddy;
    }

    @Test
    public void parseBuddiesPutsEachBuddyInItsGroup()
    {
        SortedItemModel model = BuddyRequests.parseBuddies(reply("200 OK", "/presence/buddies/get",
            "group:Work\r\nbuddy;ID=skype/dan:Dan\r\ngroup:Friends\r\nbuddy;ID=bob:Bob\r\nbuddy;ID=cid:cid\r\n"));
        // Each buddy belongs to the group line before it in the body, and its label is the text
        // after the colon; Friends comes out ahead of Work although it arrived second.
        assertEquals("Friends(0/2) Bob cid Work(0/1) Dan", rows(model));
        // The prefixed id gets network type 6.
        assertEquals(6, model.findBuddy("skype/dan").networkType);
        // A 204 reply with an empty body gives an empty model, not null.
        assertEquals(0, BuddyRequests.parseBuddies(reply("204 No Content", "/presence/buddies/get", "")).getBuddyCount());
    }

    @Test
    public void parsePresenceReadsEachPresentityWithItsParameters()
    {
        // The Presentity header is matched in either case, and each following line becomes a
        // ProfileField in order, with its ;key=value parameters split out.
        SortedItemModel model = PresencePropertiesIq.parsePresence(reply("200 OK", "/presence/properties/get",
            "Presentity:bob\r\nonline-status;value-type=string;status=inquiry:\r\nnick;encoding=b64:Qm9i\r\npresentity:cid\r\nonline-status:away"));
        assertEquals(2, model.getBuddyCount());
        ProfileField status = (ProfileField) model.findBuddy("bob").properties.elementAt(0);
        ProfileField nick = (ProfileField) model.findBuddy("bob").properties.elementAt(1);
        // value-type and status are kept as parameters, and an empty value after the colon stays
        // an empty string.
        assertEquals("online-status string inquiry ", status.name + " " + status.valueType + " " + status.status + " " + status.value);
        assertEquals("nick b64 Qm9i", nick.name + " " + nick.encoding + " " + nick.value);
        assertEquals("away", ((ProfileField) model.findBuddy("cid").properties.elementAt(0)).value);
        assertEquals(0, PresencePropertiesIq.parsePresence(reply("204 No Content", "/presence/properties/get", "")).getBuddyCount());
    }

    @Test
    public void setStatusMapsTheTextsToCodes()
    {
        Buddy buddy = new Buddy("bob");
        String[] texts = { "Online", "BUSY", "away", "not available", "offline", "", "dancing" };
        // Matching ignores case; empty text counts as offline (3) and unknown text gets 5.
        int[] codes = { 4, 1, 0, 2, 3, 3, 5 };
        for (int i = 0; i < texts.length; i++) {
            buddy.setStatus(texts[i]);
            assertEquals(texts[i], codes[i], buddy.statusCode);
        }
        buddy.setStatus("online");
        assertTrue(buddy.isAvailable());
        // The status before "online" was "dancing" (code 5), so the buddy is available now but was
        // not before.
        assertFalse(buddy.wasAvailable());
        // A buddy made from an id alone lands in the group "Not in List!".
        assertEquals("Not in List!", buddy.group);
    }

    @Test
    public void groupsComeFirstThenOnlineBuddiesAndCountsFollowTheStatus()
    {
        SortedItemModel model = new SortedItemModel();
        buddy(model, "zed", "friends", "online");
        Buddy bob = buddy(model, "Bob", "friends", "offline");
        buddy(model, "amy", "Work", null);
        buddy(model, "cid", "friends", "away");
        // friends(2/3) shows that online and away both count as online; within the group, zed
        // (online) comes first, then cid (away), then Bob (offline).
        assertEquals("friends(2/3) zed cid Bob Work(0/1) amy", rows(model));

        bob.setStatus("online");
        model.updateStatus(bob);
        // Once Bob is online too, the tie is broken by name, so Bob comes before zed.
        assertEquals("friends(3/3) Bob zed cid Work(0/1) amy", rows(model));

        // Removing the last buddy of Work removes the group as well.
        model.removeBuddy(bob);
        assertEquals("friends(2/2) zed cid Work(0/1) amy", rows(model));
        model.removeBuddy(model.findBuddy("amy"));
        assertEquals("friends(2/2) zed cid", rows(model));
        assertNull(model.findGroup("Work"));
    }

    @Test
    public void offlineBuddiesAndCollapsedGroupsAreHidden()
    {
        SortedItemModel model = new SortedItemModel();
        buddy(model, "bob", "Friends", "online");
        buddy(model, "cid", "Friends", "offline");
        buddy(model, "dan", "Work", null);

        // hideOffline is a shared setting that rebuild reads, so the test sets it back to false;
        // cid (offline) and dan (no status) both drop out while the counts stay.
        Settings.getInstance().hideOffline = true;
        model.rebuild();
        assertEquals("Friends(1/2) bob Work(0/1)", rows(model));
        Settings.getInstance().hideOffline = false;
        model.rebuild();
        assertEquals("Friends(1/2) bob cid Work(0/1) dan", rows(model));

        // setGroupHidden collapses only Friends and needs no rebuild.
        model.setGroupHidden(model.findGroup("Friends"), true);
        assertEquals("Friends(1/2) Work(0/1) dan", rows(model));
        model.setGroupHidden(model.findGroup("Friends"), false);
        assertEquals("Friends(1/2) bob cid Work(0/1) dan", rows(model));
    }

    @Test
    public void trimToLimitDropsBuddiesPastTheLimitOfTheirNetwork()
    {
        SortedItemModel model = new SortedItemModel();
        buddy(model, "a", "G", null);
        buddy(model, "skype/b", "G", null);
        buddy(model, "skype/c", "G", null);
        buddy(model, "d", "G", null);
        // A message from an unknown sender adds "stranger" under Not in List!, which countBuddies
        // leaves out: 4 buddies in all, 2 of them in network 6.
        model.addMessage(new ChatMessage("stranger", "hi", ""));
        assertEquals(4, model.countBuddies(-1));
        assertEquals(2, model.countBuddies(6));

        // trimToLimit reports whether it dropped anything; a limit of 5 over all networks drops
        // nothing.
        assertFalse(model.trimToLimit(5, -1));
        // A limit of 1 in network 6 keeps skype/b and drops skype/c.
        assertTrue(model.trimToLimit(1, 6));
        assertEquals("G(0/3) a d skype/b", rows(model).replace(" Not in List!(0/1) stranger", ""));
        // A limit of 2 over all networks leaves 2 of the 3, and the stranger is not trimmed.
        assertTrue(model.trimToLimit(2, -1));
        assertEquals(2, model.countBuddies(-1));
        assertTrue(model.findBuddy("stranger") != null);
    }
}
