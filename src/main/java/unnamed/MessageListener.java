package unnamed;

/**
 * Base callbacks inherited by ContactListListener.
 */
public interface MessageListener
{
    public void onDone();
    public void logError(String s);
}
