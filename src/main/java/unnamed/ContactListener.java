/*
 * Receives registration results: domain and credentials on success, or a reason on failure.
 */
package unnamed;

/**
 * Registration callbacks of RegistrationService.
 */
public interface ContactListener extends MessageListener
{
    public void onRegistered(boolean signup, String domain, String username, String password);

    public void onRegistrationFailed(String reason, String domain);
}
