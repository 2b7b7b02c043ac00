/*
 * Checks, without a running server, how replies from the storage and messaging services are parsed
 * and how gateway requests are built. Raw replies are assembled as text and fed straight to the
 * parsers, and failures are compared by the code that ProtocolTest.code reports. One test instead
 * goes through RegistrationService and its listener to check that an unregister without a session
 * is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The rules IM Networks, the wizard and calls rest on: the storage replies and the gateway texts.
 */
public class GatewayRulesTest
{
    /**
     * The content-length counts characters, which matches the byte count only because every body
     * here is plain ASCII.
     */
    static ServerResponse reply(String status, String path, String headers, String body)
    {
        return ProtocolTest.response("HTTP/1.1 " + status + "\r\nservice-type:" + path + "\r\n" + headers
            + "content-length:" + body.length() + "\r\n\r\n" + body);
    }

    /**
     * Gateway notices come as delivered messages whose sender is skype/System, and the parsers
     * take the network from that sender.
     */
    static ServerResponse fromGateway(String body)
    {
        return reply("200 OK", "/messaging/get", "from:skype/System\r\n", body);
    }

    /**
     * Flattens each Network to "name type secure prefix|", so one string comparison checks a whole
     * parsed list.
     */
    static String names(Vector networks)
    {
        StringBuilder sb = new StringBuilder();
        for (Object n : networks) {
            Network network = (Network) n;
            sb.append(network.name).append(' ').append(network.type).append(' ').append(network.secure).append(' ').append(network.prefix).append('|');
        }
        return sb.toString();
    }

    @Test
    public void theNetworkListIsSortedByName()
    {
        // The input order skype, MSN, icq comes back as icq, MSN, skype, an order that ignores
        // case, and the line "domain=icq:" still yields a network named icq.
        assertEquals("icq 1 false null|MSN 2 false null|skype 6 false null|", names(IqSender.parseDomainList(
            reply("200 OK", "/storage/domains/list", "", "domain:skype\r\ndomain:MSN\r\ndomain=icq:\r\n"))));
        // A 204 with no body gives null, not an empty list.
        assertNull(IqSender.parseDomainList(reply("204 No Content", "/storage/domains/list", "", "")));
    }

    @Test
    public void userRegisteredGivesEachNetworksPrefixAndState()
    {
        // registered=YES gives secure true with the domain= value as prefix, while NO with an
        // empty value gives false and an empty prefix rather than null.
        assertEquals("skype 6 true anna.sky|icq 1 false |", names(IqSender.parseUserRegisteredResponse(reply("200 OK",
            "/storage/domains/user_registered", "", "domain=anna.sky;registered=YES:skype\r\ndomain=;registered=NO:icq\r\n"))));
        assertEquals(5, ProtocolTest.code(() -> IqSender.parseUserRegisteredResponse(reply("501 Not Implemented",
            "/storage/domains/user_registered", "", ""))));

        // The pairs come back as the lower-cased network followed by a boolean, so "YES" reads
        // true and "no" reads false.
        Vector values = IqSender.parseKeyValues(reply("200 OK", "/storage/domains/register_user", "", "domain=YES:Skype\r\ndomain=no:icq\r\n"));
        assertEquals("[skype, true, icq, false]", values.toString());
    }

    @Test
    public void importRequestsCarryTheChosenGroupsAndTheirReplyTheCount()
    {
        Tuple local = new Tuple("ann", "pw", "plain");
        local.extra = "cookie";
        // Traced over the three calls: true adds -s, -f always appears with the first group joined
        // to it, and a count of 20 adds -c20 while -1 and 0 add nothing.
        assertEquals("syncbl -s -f -n", MessagingProtocol.createImportRequest(local, "skype", null, null, true, -1).body);
        assertEquals("syncbl -s -fChatlink -n -c20", MessagingProtocol.createImportRequest(local, "skype", "Chatlink", null, true, 20).body);
        // A second group follows the first after a space, and the network name is lower-cased into
        // the to header.
        Request request = MessagingProtocol.createImportRequest(local, "ICQ", "Work", "Pals", false, 0);
        assertEquals("syncbl -fWork Pals -n", request.body);
        assertEquals("icq/system", request.getHeader("to"));

        StringBuffer message = new StringBuffer();
        StringBuffer network = new StringBuffer();
        // "200 imported 12" gives 12, the text after the status as message, and skype from the
        // sender.
        assertEquals(12, MessagingProtocol.parseImportResponse(fromGateway("200 imported 12"), message, network));
        assertEquals("imported 12", message.toString());
        assertEquals("skype", network.toString());
        // A 202 reply gives -2 and a 404 gives -1, while a count that is not a number fails with
        // code 4.
        assertEquals(-2, MessagingProtocol.parseImportResponse(fromGateway("202 later"), new StringBuffer(), new StringBuffer()));
        assertEquals(-1, MessagingProtocol.parseImportResponse(fromGateway("404 No account"), new StringBuffer(), new StringBuffer()));
        assertEquals(4, ProtocolTest.code(() -> MessagingProtocol.parseImportResponse(fromGateway("200 imported x"),
            new StringBuffer(), new StringBuffer())));
    }

    @Test
    public void removingAnAccountWithoutASessionIsRefusedAndNothingSent() throws Exception
    {
        Vector<String> said = new Vector<>();
        RegistrationService service = new RegistrationService();
        service.addListener(new ContactListener() {
            public void onRegistered(boolean signup, String domain, String username, String password)
            {
                said.add("removed " + domain);
            }

            public void onRegistrationFailed(String reason, String domain)
            {
                said.add(reason);
            }

            public void onSessionExpired()
            {
            }

            public void logError(String s)
            {
                said.add("error " + s);
            }
        });
        // Nothing has logged in, so the listener must get the refusal text only, with no removal
        // or error entry.
        service.unregister("skype");
        CountDownLatch done = new CountDownLatch(1);
        // The test waits for a task posted after unregister before it checks.
        ProtocolBase.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[Not allowed!]", said.toString());
    }

    @Test
    public void callRequestsAndTheirStatuses()
    {
        Tuple local = new Tuple("ann", "pw", "plain");
        local.extra = "cookie";
        Vector callees = new Vector();
        callees.addElement(new Buddy("Skype/bob.sky"));
        callees.addElement(new Buddy("carol"));
        // "Skype/bob.sky" loses its part before the slash, and the callees are joined with commas.
        Request call = MessagingProtocol.createCallRequest(local, "SKYPE", callees);
        assertEquals("call bob.sky,carol", call.body);
        assertEquals("skype/system", call.getHeader("to"));

        StringBuffer detail = new StringBuffer();
        StringBuffer network = new StringBuffer();
        // A 200 status returns false and fills the network, and the words "call status" match in
        // any case.
        assertFalse(MessagingProtocol.parseCallStatus(fromGateway("Call status: 200 OK"), detail, network));
        assertEquals("skype", network.toString());
        // A 404 status returns true with its reason text as detail, and a null network buffer is
        // accepted.
        assertTrue(MessagingProtocol.parseCallStatus(fromGateway("call status: 404 Not Found"), detail, null));
        assertEquals("Not Found", detail.toString());

        // The caller's name is trimmed, and a notice that is not an incoming call gives null even
        // with a null buffer.
        assertEquals("anna.sky", MessagingProtocol.parseIncomingCall(fromGateway("CALL INCOMING:  anna.sky "), new StringBuffer()));
        assertNull(MessagingProtocol.parseIncomingCall(fromGateway("call status: 200 OK"), null));
    }
}
