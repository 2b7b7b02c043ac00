package unnamed;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The one connection to the server. Requests are written from a MessageQueue by a sender thread;
 * ReceiveThread reads every reply and hands it to handleResponse.
 */
public final class SocketClient
{
    public ServiceManager handler;

    private String url;
    private StreamConnection socket;
    private Writer output;
    private MessageQueue queue;
    private Sender sender;
    private ReceiveThread receiver;

    /**
     * Requests that wait for their reply, by packet-id. The reply replaces the request here.
     */
    private Hashtable waiting = new Hashtable();

    public SocketClient(String hostPort)
    {
        url = "socket://" + hostPort;
    }

    /**
     * A failure to open the connection is a ProtocolException with code 10.
     */
    public final synchronized void connect()
    {
        InputStream input;
        try {
            socket = (StreamConnection) Connector.open(url);
            input = socket.openInputStream();
            output = new OutputStreamWriter(socket.openOutputStream(), "UTF-8");
        } catch (Exception e) {
            disconnect();
            throw new ProtocolException(e.toString(), 10);
        }
        queue = new MessageQueue();
        sender = new Sender(queue, output);
        receiver = new ReceiveThread(this, input);
    }

    /**
     * Closes the connection; requests still waiting for a reply fail with code 20.
     */
    public final synchronized void disconnect()
    {
        if (receiver != null) {
            receiver.terminate();
            receiver = null;
        }
        if (sender != null) {
            sender.interrupt();
            sender = null;
        }
        queue = null;
        try {
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        output = null;
        socket = null;

        synchronized (waiting) {
            waiting.clear();
            waiting.notifyAll();
        }
    }

    /**
     * Queues the request and waits for the reply that carries its packet-id. A request without a
     * packet-id is only queued and gives null; its reply goes to the services like any push.
     */
    public final ServerResponse sendRequest(Request request)
    {
        MessageQueue out = queue;
        if (out == null) {
            throw new ProtocolException("Not connected!", 20);
        }

        String id = request.getHeader("packet-id");
        if (id == null) {
            out.put(request);
            return null;
        }

        Object reply;
        synchronized (waiting) {
            waiting.put(id, request);
            out.put(request);
            try {
                while (waiting.get(id) == request) {
                    waiting.wait();
                }
            } catch (InterruptedException e) {
            }
            reply = waiting.remove(id);
        }

        if (!(reply instanceof ServerResponse)) {
            throw new ProtocolException("Connection closed!", 20);
        }
        return (ServerResponse) reply;
    }

    /**
     * A reply that a request waits for is handed to it; anything else, and null for a lost
     * connection, goes to the services.
     */
    public final void handleResponse(ServerResponse response)
    {
        if (response != null && response.getPacketId() != null) {
            synchronized (waiting) {
                if (waiting.get(response.getPacketId()) instanceof Request) {
                    waiting.put(response.getPacketId(), response);
                    waiting.notifyAll();
                    return;
                }
            }
        }
        handler.dispatchToService(response);
    }

    /**
     * Writes the requests of one connection until its queue hands out null.
     */
    private static final class Sender extends Thread
    {
        private MessageQueue queue;
        private Writer output;

        Sender(MessageQueue queue, Writer output)
        {
            this.queue = queue;
            this.output = output;
            start();
        }

        public final void run()
        {
            try {
                Request request;
                while ((request = queue.take()) != null) {
                    request.writeTo(output);
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
        }
    }
}
