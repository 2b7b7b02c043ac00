/*
 * ann and bob list each other as buddies, and ann also lists ghost on the network of type 6, which
 * no one registered. ann chats with bob through the server, then fails to reach ghost.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: a conversation between two phones, its history newest first, and a failed delivery.
 */
public class ChatTest
{
    @Test
    public void sendDeliversToTheOtherPhoneAndClearsTheField() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        Emulator.createAccount(port, "bob", "pw");
        Emulator.addBuddies(port, "ann", "pw", "Friends/bob", "Friends/skype/ghost");
        Emulator.addBuddies(port, "bob", "pw", "Friends/ann");
        Remote bob = Remote.start(port, "Anonymous-Mode: no");
        bob.login("bob", "pw");
        Emulator ann = Emulator.start(port, "Anonymous-Mode: no");
        ann.login("ann", "pw");

        ann.select("bob");
        // The chat screen is an empty input field above the history; after Send the field is empty
        // again and the message heads the history, preceded by its sender.
        ann.see("MESSAGE\n=\n--- History ---\n");
        ann.set("", "hello bob");
        ann.command("Send");
        ann.see("MESSAGE\n=\n--- History ---\nann hello bob\n");

        bob.see("MESSAGE\n=\n--- History ---\nann hello bob\n");
        bob.set("", "hi ann");
        bob.command("Send");
        // bob's reply sits above ann's message on both phones: newest first.
        ann.see("MESSAGE\n=\n--- History ---\nbob hi ann\nann hello bob\n");
        String bobs = bob.see("MESSAGE\n=\n--- History ---\nbob hi ann\nann hello bob\n");
        assertTrue(bobs, bobs.length() > 0);

        ann.command("Back");
        ann.see("[Logout]");
        ann.select("skype/ghost");
        ann.see("MESSAGE\n=\n");
        ann.set("", "anyone?");
        ann.command("Send");
        // Delivery to ghost fails, and the alert names the recipient.
        ann.see("Message delivery failed (to skype/ghost)");
    }
}
