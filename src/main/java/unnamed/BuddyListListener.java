package unnamed;

import java.util.Vector;

/**
 * Callbacks for account and buddy list events. Implementers may leave unused ones empty, as
 * AccountListForm does.
 */
public interface BuddyListListener extends MessageListener {
    public void onAccountUpdated(Network saccount);
    public void onAccountsUpdated(Vector accounts);
    public void onGroupChanged(String groupId, String groupName);
    public void onStatusChanged(String status, int state);
    public void onBuddiesLoaded(Vector buddies);
    public void onDisconnected();
    public void onGroupsLoaded(Vector groups);
    public void onConnected();
    public void onSessionClosed();
    public void onMessageReceived(String tagName, String tagValue);
    public void onErrorReceived(String errorMessage, String errorDetails);
}
