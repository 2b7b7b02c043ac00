/*
 * Tests server-side session events against one phone that is started once in start() and shared by
 * all tests, each of which logs in as sam. The server session is ended by a direct logout request
 * that uses the phone's own cookie. A broken link is imitated by closing the SocketClient's
 * socket, which is reached by reflection through private fields of ServiceManager and
 * SocketClient.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.io.StreamConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 20: what the server side does to a session reaches the user. Each test logs in and ends on
 * the logon screen.
 */
public class SessionEventsTest
{
    static int port;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception
    {
        port = Emulator.startServer();
        Emulator.createAccount(port, "sam", "pw");
        Emulator.createAccount(port, "nina", "pw");
        phone = Emulator.start(port, "Anonymous-Mode: no");
    }

    @Test
    public void aLoginFromAnotherPhoneLogsThisOneOut() throws Exception
    {
        phone.login("sam", "pw");
        Remote other = Remote.start(port, "Anonymous-Mode: no");
        other.login("sam", "pw");

        phone.see("You were logged in from another location!");
        phone.dismiss();
        phone.see("Logon screen");
    }

    @Test
    public void aRequestWithADeadSessionSaysTheSessionExpired() throws Exception
    {
        phone.login("sam", "pw");
        // Once the server has dropped the session, the next request, here adding a buddy, is what
        // brings the expiry to the user.
        endSessionOnServer();

        phone.command("Add buddy");
        phone.see("ID:=");
        phone.set("ID:", "nina");
        phone.command("Add");
        phone.see("The session has expired!");
        phone.dismiss();
        phone.see("Logon screen");
    }

    @Test
    public void aDroppedConnectionIsResumedOrGivenUp() throws Exception
    {
        phone.login("sam", "pw");
        StreamConnection first = dropConnection();
        // The first drop must be resumed: the socket object changes, the title returns to Online,
        // and adding a buddy then works over the new link.
        phone.waitFor("the resumed session", d -> socket() != first && d.getTitle().equals("Online"));
        phone.command("Add buddy");
        phone.see("ID:=");
        phone.set("ID:", "nina");
        phone.command("Add");
        phone.see("[Logout]", "nina");
        assertNotSame(first, socket());

        // With the session also ended on the server, the resume after the second drop must fail
        // and lead back to the logon screen.
        endSessionOnServer();
        dropConnection();
        phone.see("The connection resume failed!");
        phone.dismiss();
        assertTrue(phone.see("Logon screen"), phone.text().contains("[Login]"));
    }

    private static void endSessionOnServer() throws Exception
    {
        // Logs the session out on the server using the cookie held in ProtocolBase's session
        // tuple.
        Emulator.request(port, "/authentication/logout", "", "cookie:" + ProtocolBase.getSession().extra);
    }

    /**
     * Closes the phone's socket as a broken link would, once no request has waited for a reply
     * for half a second; returns it.
     */
    private static StreamConnection dropConnection() throws Exception
    {
        Field waiting = SocketClient.class.getDeclaredField("waiting");
        waiting.setAccessible(true);
        // Counts consecutive empty polls of the waiting table and resets to 0 on any non-empty
        // one, so it needs ten quiet polls of 50 ms in a row.
        for (int idle = 0; idle < 10; Thread.sleep(50)) {
            idle = ((java.util.Hashtable<?, ?>) waiting.get(client())).isEmpty() ? idle + 1 : 0;
        }
        StreamConnection socket = socket();
        socket.close();
        return socket;
    }

    private static SocketClient client() throws ReflectiveOperationException
    {
        Field connection = ServiceManager.class.getDeclaredField("connection");
        connection.setAccessible(true);
        // The client is the connection field of the static BaseForm.serviceManager; the cast
        // throws if that field holds another kind of connection.
        return (SocketClient) connection.get(BaseForm.serviceManager);
    }

    private static StreamConnection socket()
    {
        try {
            Field socket = SocketClient.class.getDeclaredField("socket");
            socket.setAccessible(true);
            return (StreamConnection) socket.get(client());
        } catch (ReflectiveOperationException e) {
            // Turns reflection failures into an AssertionError so that socket() can be called
            // inside the waitFor lambda without a checked exception.
            throw new AssertionError(e);
        }
    }
}
