package unnamed;

import java.util.Vector;

public final class MessageQueue {
    private Vector messages = new Vector();

    public final synchronized void put (Request request){
        messages.addElement (request);

        // Each request wakes one waiter, so two waiters get two requests put in quick succession.
        notify();
    }

    /**
     * Returns null if interrupted while waiting. A waiter that wakes to an empty queue, because
     * another took the request first, waits again.
     */
    public final synchronized Request take(){
        Request ret = null;

        while (messages.size() == 0){
            try {
                wait();
            }
            catch (InterruptedException ie){
                return null;
            }
        }

        ret = (Request) messages.firstElement();
        messages.removeElementAt (0);

        return ret;
    }
}
