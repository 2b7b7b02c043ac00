package unnamed;

/**
 * Adds connection and buddy list callbacks to MessageListener.
 */
public interface ContactListListener extends MessageListener
{
    public void onContactListConnected();

    public void onContactListDisconnected();

    public void onBuddyList(SortedItemModel buddyModel);

    public void onBuddyAdded(Buddy buddy);

    public void onBuddyRemoved(Buddy buddy);
}
