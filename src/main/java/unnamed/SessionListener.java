/*
 * Session callbacks added to MessageListener: login from another location and the logout result.
 */
package unnamed;

public interface SessionListener extends MessageListener {
    void onLoggedInElsewhere();

    void onLoggedOut();

    void onLogoutFailed();
}
