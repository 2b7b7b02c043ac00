package unnamed;

import java.util.Vector;

/**
 * Base of the services: keeps the listeners a service accepts and sends its requests over the
 * shared connection.
 */
public abstract class EventDispatcher2
{
    public Vector listeners = new Vector();

    public SocketClient connection;

    public abstract boolean canListen(Object listener);

    /**
     * Offers a server message that no request waits for; true means it was handled.
     */
    public abstract boolean dispatch(ServerResponse response);

    /**
     * Listeners of a type this service does not call are left out.
     */
    public final void addListener(MessageListener listener)
    {
        if (canListen(listener)) {
            listeners.addElement(listener);
        }
    }

    public final void removeListener(MessageListener listener)
    {
        listeners.removeElement(listener);
    }

    public final ServerResponse sendRequest(Request request)
    {
        return connection.sendRequest(request);
    }
}
