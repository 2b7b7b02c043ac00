/*
 * Callbacks for session expiry and for logging an error text.
 */
package unnamed;

public interface MessageListener
{
    public void onSessionExpired();
    public void logError(String s);
}
