/*
 * Starts a thread on construction that runs tasks dequeued from the queue until dequeue returns
 * null.
 */
package unnamed;

public final class WorkerThread implements Runnable
{

  private TaskQueue queue;

  public WorkerThread(TaskQueue queue)
  {
    this.queue = queue;

    Thread runnable = new Thread(this);
    runnable.start();
  }

  public final void run()
  {
    Runnable r;
    while ((r = queue.dequeue()) != null) {
      r.run();
    }
  }

}
