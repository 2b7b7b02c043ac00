package unnamed;

/**
 * Login and connection callbacks of AuthenticationService.
 */
public interface ConnectionListener extends MessageListener
{
    public void showMessage(String userId);

    public void onConnecting();

    public void onReconnecting();

    public void onOffline();

    public void onConnected2();
}
