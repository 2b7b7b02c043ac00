package unnamed;

import java.util.Vector;

public final class MessageQueue {
    private Vector messages = new Vector();

    public final synchronized void put (Request request){
        messages.addElement (request);

        // Waiters block only on an empty queue, so notify is needed only on the move from empty to
        // one.
        if (messages.size() == 1){
            notify();
        }
    }

    /**
     * Returns null if interrupted while waiting.
     */
    public final synchronized Request take(){
        Request ret = null;

        if (messages.size() == 0){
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
