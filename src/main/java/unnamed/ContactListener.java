package unnamed;

/**
 * Registration callbacks of RegistrationService.
 */
public interface ContactListener extends MessageListener
{
    public void onBuddyUpdate(boolean signup, String domain, String username, String password);

    public void onPeerMessage(String reason, String domain);
}
