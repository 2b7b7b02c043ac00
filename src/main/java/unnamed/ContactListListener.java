package unnamed;

/**
 * Adds connection and buddy list callbacks to MessageListener.
 */
public interface ContactListListener extends MessageListener
{
    public void onConnected3();

    public void onDisconnected2();

    public void onBuddyList(SortedItemModel buddyModel);

    public void onBuddyAdded(Buddy buddy);

    public void onBuddyRemoved(Buddy buddy);
}
