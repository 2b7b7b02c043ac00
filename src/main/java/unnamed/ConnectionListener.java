/*
 * Receives login results with the user id, session resume results and loss of the connection.
 */
package unnamed;

/**
 * Login and connection callbacks of AuthenticationService.
 */
public interface ConnectionListener extends MessageListener
{
    public void onLoginSucceeded(String userId);

    public void onLoginFailed();

    public void onResumeSucceeded();

    public void onResumeFailed();

    public void onConnectionLost();
}
