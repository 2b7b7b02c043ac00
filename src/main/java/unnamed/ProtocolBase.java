/*
 * Base for protocol handlers. All subclasses share one static task queue for posted work and one
 * session tuple, and listeners are notified through the inherited listener list.
 */
package unnamed;

public abstract class ProtocolBase extends EventDispatcher2 {
    private static final TaskQueue dispatcher = new TaskQueue();
    private static Tuple session;

    /**
     * pauseQueue() sets the shared queue paused, resumeQueue() resumes it, and clearQueue() empties
     * it.
     */
    public static void pauseQueue(){
        dispatcher.setPaused(true);
    }

    public static void resumeQueue(){
        dispatcher.setPaused (false);
    }

    public static void clearQueue(){
        dispatcher.clear();
    }

    /**
     * The default handler claims no response.
     */
    public boolean dispatch(ServerResponse serverResponse){
        return false;
    }

    public static void post(Runnable r){
        dispatcher.enqueue (r);
    }

    /**
     * Puts the task at the front of the shared queue, ahead of tasks queued with post.
     */
    public static void postUrgent(Runnable r){
        dispatcher.enqueueFirst (r);
    }

    public abstract boolean canListen(Object messageListener);

    /**
     * Reads the session's extra field, so setSession must be called first.
     */
    public static String getLocalId(){
        return session.extra;
    }

    public static Tuple getSession(){
        return session;
    }

    public static void setSession(Tuple sessionTuple){
        session = sessionTuple;
    }

    /**
     * Calls onSessionExpired on every listener; message is unused.
     */
    public final void fireSessionExpired(String message){
        for (int i = 0; i < super.listeners.size(); i++){
            ((MessageListener) super.listeners.elementAt (i)).onSessionExpired();
        }
    }

    public final void fireError (String errorMessage){
        for (int i = 0; i < super.listeners.size(); i++){
            ((MessageListener) super.listeners.elementAt(i)).logError (errorMessage);
        }
    }
}
