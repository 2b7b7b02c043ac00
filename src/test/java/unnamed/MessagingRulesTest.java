/*
 * Checks the parsing of delivered messages, the sorting of chat texts from gateway notices into
 * kinds, and the conference invitation. One MIDlet is shared by the whole class, and only the
 * invitation test uses its screens: the invite puts a question on screen, Yes is pressed, and
 * printed output is awaited. The other tests feed raw replies straight to the parsers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules chat and conferences rest on: reading delivered messages, telling chat texts from
 * gateway notices, and the conference invitation.
 */
public class MessagingRulesTest
{
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception
    {
        // No server is started here; the MIDlet is needed only for the invitation screens.
        phone = Emulator.start(1);
    }

    /**
     * Builds a /messaging/get reply, and its content-length matches the byte count only for the
     * plain ASCII bodies used.
     */
    static ServerResponse get(String headers, String body)
    {
        return ProtocolTest.response("HTTP/1.1 200 OK\r\nservice-type:/messaging/get\r\n" + headers
            + "content-length:" + body.length() + "\r\n\r\n" + body);
    }

    static String texts(Vector messages)
    {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            sb.append(((ChatMessage) m).sender).append(':').append(((ChatMessage) m).body).append('|');
        }
        return sb.toString();
    }

    @Test
    public void parseMessagesReadsOneOrSeveral()
    {
        assertEquals("bob:hi there|", texts(MessagingProtocol.parseMessages(get("from:bob\r\ntime-stamp:1\r\n", "hi there"))));
        // In a multipart body, parts are split on the boundary line named after "boundary=", a
        // capitalized From header is read, and CRLF inside a body is kept.
        assertEquals("bob:hello\r\nagain|cid:bye|", texts(MessagingProtocol.parseMessages(get("content-type:multipart/mixed; boundary=XyZ\r\n",
            "From:bob\r\ntime-stamp:1\r\n\r\nhello\r\nagain\r\nXyZ\r\nFrom:cid\r\ntime-stamp:2\r\n\r\nbye"))));
        assertEquals(0, MessagingProtocol.parseMessages(ProtocolTest.response(
            "HTTP/1.1 204 No Content\r\nservice-type:/messaging/get\r\n\r\n")).size());
        // A multipart type with no boundary, or a part with no time-stamp, fails with code 4.
        assertEquals(4, ProtocolTest.code(() -> MessagingProtocol.parseMessages(get("content-type:multipart/mixed\r\n", "From:bob"))));
        assertEquals(4, ProtocolTest.code(() -> MessagingProtocol.parseMessages(get("content-type:multipart/mixed; boundary=B\r\n",
            "From:bob\r\n\r\nno stamp"))));
    }

    @Test
    public void incomingTextsAreToldFromGatewayNotices()
    {
        assertTrue(MessagingProtocol.isIncomingMessage(get("from:bob\r\ncontent-type:text/plain; charset=UTF-8\r\n", "hi")));
        assertFalse(MessagingProtocol.isIncomingMessage(get("from:skype/System\r\n", "Connected")));
        // Only text from a person counts: a notice from skype/System or an image body does not.
        assertFalse(MessagingProtocol.isIncomingMessage(get("from:bob\r\ncontent-type:image/png\r\n", "x")));

        String[] bodies = { "Connected", "New mail: 2", "Call status: 486 Busy", "call-reject status: 603", "call incoming: x",
            "Unknown user: x", "200 imported 3", "hello" };
        // Each body is paired by position with the kind the classifier must return for it as a
        // notice from skype/System.
        int[] kinds = { 1, 4, 5, 6, 7, 8, 2, 0 };
        for (int i = 0; i < bodies.length; i++) {
            assertEquals(bodies[i], kinds[i], MessagingProtocol.classifyMessage(null, get("from:skype/System\r\n", bodies[i])));
        }
        // The same "Connected" text from a person is an ordinary chat text, kind 0.
        assertEquals(0, MessagingProtocol.classifyMessage(null, get("from:bob\r\n", "Connected")));
        // A 204 reply to /messaging/send is kind 3 even with no sender.
        assertEquals(3, MessagingProtocol.classifyMessage(null, ProtocolTest.response("HTTP/1.1 204 OK\r\nservice-type:/messaging/send\r\n\r\n")));
    }

    @Test
    public void anInvitationOffersToDialItsNumberAndCode() throws Exception
    {
        StandardOut out = StandardOut.capture();
        ConferenceInvite invite = ConferenceInvite.getInstance();
        // Plain text is refused, and so is a tag whose fields stop after the call number.
        assertFalse(invite.handleInvite(new ChatMessage("ann", "hello", "")));
        assertFalse(invite.handleInvite(new ChatMessage("ann", "<conference>call: 555", "")));

        // A leading space and an upper-case tag are accepted, and an empty code dials the number
        // alone.
        assertTrue(invite.handleInvite(new ChatMessage("ann", " <CONFERENCE>call: 555;conference code: ; time: now; participants: bob,cid;", "")));
        phone.see("User ann has invited you to join a conference. The other invited participants to the conference are: bob,cid. Do you want");
        phone.command("Yes");
        phone.waitFor("the call", d -> out.text().contains("tel:555\n"));

        // Code 42 is appended as ";postd=ppp42", and with no participants the sentence naming them
        // is left out.
        assertTrue(invite.handleInvite(new ChatMessage("ann", "<conference>call: 555;conference code: 42; time: now; participants: ;", "")));
        phone.see("User ann has invited you to join a conference. Do you want to dial in now?");
        phone.command("Yes");
        phone.waitFor("the call", d -> out.text().contains("tel:555;postd=ppp42"));
    }
}
