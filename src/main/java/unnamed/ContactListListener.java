/*
 * Callbacks for delivering the buddy list, for added or removed buddies, and for failed adds or
 * removals.
 */
package unnamed;

public interface ContactListListener extends MessageListener
{
    public void onBuddyAddFailed();

    public void onBuddyRemoveFailed();

    public void onBuddyList(SortedItemModel buddyModel);

    public void onBuddyAdded(Buddy buddy);

    public void onBuddyRemoved(Buddy buddy);
}
