/*
 * Callbacks for account, import, domain-list and call events, on top of the MessageListener
 * callbacks; AccountListForm implements them.
 */
package unnamed;

import java.util.Vector;

public interface BuddyListListener extends MessageListener {
    public void onAccountUpdated(Network network);
    public void onAccountsUpdated(Vector accounts);
    public void onImportFailed(String network, String reason);
    public void onImportSucceeded(String network, int count);
    public void onDomainListReceived(Vector networks);
    public void onDomainListFailed();
    public void onRegisteredDomainsReceived(Vector networks);
    public void onRegisteredDomainsFailed();
    public void onCallFailed();
    public void onIncomingCall(String network, String caller);
    public void onUnknownUser(String network, String user);
}
