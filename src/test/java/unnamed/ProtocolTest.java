/*
 * Unit-tests the protocol layer without a phone screen. Raw HTTP-style replies are fed as bytes to
 * ServerResponse.readResponse, and the parsed result is passed to PacketBase and IqSender checks.
 * Failures surface as ProtocolException, whose numeric code the helper code() extracts, so each
 * assertion pins an error code to a given malformed or error reply. One test also exercises how
 * MessageQueue hands requests to threads waiting in take.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The reply parser and the login rules the session jobs rest on.
 */
public class ProtocolTest
{
    /**
     * Wraps the string's UTF-8 bytes in a stream and parses them; any ProtocolException from
     * readResponse propagates to the caller.
     */
    static ServerResponse response(String raw)
    {
        ServerResponse response = new ServerResponse();
        response.readResponse(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
        return response;
    }

    /**
     * Returns the code of the ProtocolException that r throws; if r returns normally, fail throws,
     * so the final return is never reached, and any other exception passes out uncaught.
     */
    static int code(Runnable r)
    {
        try {
            r.run();
        } catch (ProtocolException e) {
            return e.code;
        }
        fail("no ProtocolException");
        return 0;
    }

    @Test
    public void readResponseParsesStatusHeadersAndAUtf8BodyReadInPieces()
    {
        // Starts with 6 chars and appends 10 at a time until the length reaches 3006, which is
        // 3008 UTF-8 bytes because the two accented letters take two bytes each; content-length
        // therefore counts bytes, not chars.
        StringBuilder text = new StringBuilder("gr\u00fc\u00dfe ");
        while (text.length() < 3000) {
            text.append("0123456789");
        }
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] head = ("HTTP/1.1 200 OK\r\nService-Type:/presence/buddies/get\r\ncontent-type:text/plain; charset=UTF-8\r\n"
            + "content-length:" + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] raw = new byte[head.length + body.length];
        System.arraycopy(head, 0, raw, 0, head.length);
        System.arraycopy(body, 0, raw, head.length, body.length);
        // Each read returns at most 700 bytes, so the 3008-byte body arrives in several pieces and
        // readResponse must keep reading until content-length is reached.
        InputStream trickle = new ByteArrayInputStream(raw) {
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 700));
            }
        };

        ServerResponse response = new ServerResponse();
        response.readResponse(trickle);
        assertEquals(200, response.statusCode);
        assertEquals("OK", response.statusText);
        // The path /presence/buddies/get splits into service, method and last segment; the header
        // names are matched regardless of case, since Service-Type and content-type are written
        // differently here.
        assertEquals("presence", response.getServiceName());
        assertEquals("buddies", response.getMethodName());
        assertEquals("get", response.getLastSegment());
        assertEquals(text.toString(), response.body);
    }

    /**
     * A request taken by another before the woken waiter runs leaves it waiting, and two requests
     * put at once wake two waiters.
     */
    @Test
    public void theSendQueueHandsEachWaiterOneRequest() throws Exception
    {
        MessageQueue queue = new MessageQueue();
        Request[] taken = new Request[2];
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int k = i;
            waiters[k] = new Thread(() -> taken[k] = queue.take());
            waiters[k].start();
        }
        for (int round = 0; round < 2; round++) {
            Thread.sleep(200);
            for (Thread t : waiters) {
                // Before each round's put, waits until both threads are blocked in take or have
                // ended.
                while (t.getState() != Thread.State.WAITING && t.isAlive()) {
                    Thread.sleep(10);
                }
            }
            // Holding the queue's monitor makes the put and the following take or second put a
            // single step for the woken waiters: in round 0 the request is taken back before any
            // waiter can run, and in round 1 two requests are present at once.
            synchronized (queue) {
                queue.put(new Request());
                if (round == 0) {
                    queue.take();
                } else {
                    queue.put(new Request());
                }
            }
        }
        for (Thread t : waiters) {
            t.join(5000);
        }
        // Both waiters must end up holding one of the two requests put in round 1.
        assertTrue(taken[0] != null && taken[1] != null);
    }

    @Test
    public void readResponseFailuresCarryTheirCodes()
    {
        // Empty input and a body shorter than its content-length give code 20; a status line
        // without a number and a header line without a colon give code 4.
        assertEquals(20, code(() -> response("")));
        assertEquals(20, code(() -> response("HTTP/1.1 200 OK\r\ncontent-length:10\r\n\r\nabc")));
        assertEquals(4, code(() -> response("HTTP/1.1 OK\r\n\r\n")));
        assertEquals(4, code(() -> response("HTTP/1.1 200 OK\r\nno colon\r\n\r\n")));
    }

    @Test
    public void checkStatusCodeMapsErrorStatuses()
    {
        try {
            // A 400 whose text is invalid COOKIE maps to code 3 and carries the cookie header's
            // value as its detail.
            PacketBase.checkStatusCode(response("HTTP/1.1 400 invalid COOKIE\r\ncookie:abc\r\n\r\n"));
            fail();
        } catch (ProtocolException e) {
            assertEquals(3, e.code);
            assertEquals("abc", e.detail);
        }
        // Other 400 texts give 2, while 500, 501 and 503 give 7, 5 and 8; a 401 passes
        // checkStatusCode without an exception.
        assertEquals(2, code(() -> PacketBase.checkStatusCode(response("HTTP/1.1 400 Unknown user\r\n\r\n"))));
        assertEquals(7, code(() -> PacketBase.checkStatusCode(response("HTTP/1.1 500 Error\r\n\r\n"))));
        assertEquals(5, code(() -> PacketBase.checkStatusCode(response("HTTP/1.1 501 Not Implemented\r\n\r\n"))));
        assertEquals(8, code(() -> PacketBase.checkStatusCode(response("HTTP/1.1 503 Busy\r\n\r\n"))));
        PacketBase.checkStatusCode(response("HTTP/1.1 401 Unauthorized\r\n\r\n"));
        // checkResponse also compares the service-type path with the expected service and method,
        // so a logout reply where a login reply is expected gives code 4.
        assertEquals(4, code(() -> PacketBase.checkResponse(response("HTTP/1.1 204 OK\r\nservice-type:/authentication/logout\r\n\r\n"),
            "authentication", "login")));
    }

    @Test
    public void loginPacketAndResponse()
    {
        Tuple credentials = new Tuple("ann", "pw", "plain");
        // The login request is a GET on /authentication/login; its client-channel header carries
        // the password and its authenticate header is the third tuple field in upper case.
        Request login = IqSender.buildLoginPacket(credentials, null, "J2ME_SKYPE");
        assertTrue(login.toString(), login.toString().startsWith("GET /authentication/login HTTP/1.1\r\n"));
        assertEquals("pw", login.getHeader("client-channel"));
        assertEquals("PLAIN", login.getHeader("authenticate"));

        StringBuffer id = new StringBuffer();
        // A full reply stores the set-cookie value in credentials.extra, writes user-id into id
        // and returns true; the next reply, which lacks user-id and subscription-state, returns
        // false and id falls back to the user name ann.
        assertTrue(IqSender.parseLoginResponse(credentials, response("HTTP/1.1 204 No Content\r\nservice-type:/authentication/login\r\n"
            + "set-cookie:c00k1e\r\nuser-id:Ann\r\nsubscription-state:FREE\r\n\r\n"), id));
        assertEquals("c00k1e", credentials.extra);
        assertEquals("Ann", id.toString());

        id.setLength(0);
        assertFalse(IqSender.parseLoginResponse(credentials, response("HTTP/1.1 204 No Content\r\nservice-type:/authentication/login\r\n"
            + "set-cookie:x\r\n\r\n"), id));
        assertEquals("ann", id.toString());

        // Here a 401 maps to code 1 and an ldapauthentication service-type to 4, while a 204
        // without set-cookie throws IllegalArgumentException rather than ProtocolException.
        assertEquals(1, code(() -> IqSender.parseLoginResponse(credentials,
            response("HTTP/1.1 401 Unauthorized\r\nservice-type:/authentication/login\r\n\r\n"), new StringBuffer())));
        assertEquals(4, code(() -> IqSender.parseLoginResponse(credentials,
            response("HTTP/1.1 204 No Content\r\nservice-type:/ldapauthentication/login\r\nset-cookie:x\r\n\r\n"), new StringBuffer())));
        try {
            IqSender.parseLoginResponse(credentials, response("HTTP/1.1 204 No Content\r\nservice-type:/authentication/login\r\n\r\n"), id);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void resumeAcceptsOnlyALiveSession()
    {
        // A 204 resume reply is accepted without an exception, a 401 gives code 1, and
        // isConflictResponse recognizes a 409 reply.
        IqSender.checkResumeResponse(response("HTTP/1.1 204 No Content\r\nservice-type:/authentication/resume\r\n\r\n"));
        assertEquals(1, code(() -> IqSender.checkResumeResponse(response("HTTP/1.1 401 Unauthorized\r\nservice-type:/authentication/resume\r\n\r\n"))));
        assertTrue(IqSender.isConflictResponse(response("HTTP/1.1 409 Conflict\r\ncookie:old\r\n\r\n")));
    }
}
