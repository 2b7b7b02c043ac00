/*
 * FIFO of Runnables guarded by this object's monitor, with a pause switch. enqueue() appends,
 * enqueueFirst() puts a task at the front, and dequeue() blocks while the queue is paused or
 * empty. The constructor hands this queue to a new WorkerThread.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue
{
    private Vector queue = new Vector();
    private boolean paused;

    public TaskQueue()
    {
        // initialize thread
        new WorkerThread(this);
    }

    public final synchronized void enqueue(Runnable r)
    {
        queue.addElement(r);
        // Waiters exist only while the queue is empty or paused, so waking on the empty-to-one
        // change suffices; setPaused() notifies separately.
        if(queue.size() == 1)
            notify();
    }

    public final synchronized void enqueueFirst(Runnable r)
    {
        queue.insertElementAt(r, 0);
        if(queue.size() == 1)
            notify();
    }

    public final synchronized Runnable dequeue()
    {
        while(paused || queue.size() == 0)
            try
            {
                wait();
            }
            catch(InterruptedException ie)
            {
                // An interrupt makes dequeue() return null instead of a task.
                return null;
            }

        Runnable r = (Runnable)queue.firstElement();
        queue.removeElementAt(0);
        return r;
    }

    public final synchronized void clear()
    {
        queue.removeAllElements();
    }

    public final synchronized void setPaused(boolean b)
    {
        paused = b;
        notify();
    }
}
