package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class SortedItemModel
{
    public Vector entries = new Vector();
    private Vector buddies = new Vector();
    private Vector sorted = new Vector();
    private Stack queue = new Stack();
    public BuddyListScreen listener;

    public SortedItemModel()
    {
    }

    public final synchronized void rebuild()
    {
        this.sorted.removeAllElements();
        int size = this.entries.size();
        for (int i = 0; i < size; i++)
        {
            Buddy2 buddy2 = (Buddy2)this.entries.elementAt(i);
            insertSorted(buddy2, false);
        }
        size = this.buddies.size();
        for (int i = 0; i < size; i++)
        {
            Buddy buddy = (Buddy)this.buddies.elementAt(i);
            insertSorted(buddy, false);
        }
        if (this.listener != null)
        {
            this.listener.refreshAll();
        }
    }

    private synchronized void insertSorted(Rankable key, boolean notify)
    {
        boolean showAll = !Settings.getInstance().hideOffline;
        if ((key instanceof Buddy))
        {
            if ((!showAll) && ((((Buddy)key).statusCode == 3) || (((Buddy)key).statusCode == 5)))
            {
                return;
            }
            Buddy2 buddy2;
            if (((buddy2 = findGroup(((Buddy)key).group)) != null) && (buddy2.collapsed))
            {
                return;
            }
        }
        int size = this.sorted.size();
        Buddy buddy = null;
        if ((key instanceof Buddy))
        {
            buddy = (Buddy)key;
        }
        if (this.sorted.indexOf(buddy) < 0)
        {
            if (size == 0)
            {
                this.sorted.addElement(key);
                if ((notify) && (this.listener != null))
                {
                    this.listener.itemInserted(0, key);
                }
                return;
            }
            int i = -1;
            for (int j = 0; j < size; j++)
            {
                int cmp = key.compareRank((Rankable)this.sorted.elementAt(j));
                if ((cmp <= 0))
                {
                    i = j;
                    this.sorted.insertElementAt(key, j);
                    break;
                }
            }
            if (i == -1)
            {
                this.sorted.addElement(key);
                i = this.sorted.size() - 1;
            }
            if ((notify) && (this.listener != null))
            {
                this.listener.itemInserted(i, key);
                return;
            }
        }
    }

    private void updateGroupCount(Buddy buddy)
    {
        Buddy2 buddy2 = findGroup(buddy.group);
        if ((buddy.isAvailable()) && (!buddy.wasAvailable()))
        {
            buddy2.onlineCount += 1;
        }
        else if ((buddy2.onlineCount > 0) && (!buddy.isAvailable()) && (buddy.wasAvailable()))
        {
            buddy2.onlineCount -= 1;
        }
        notifyGroupChanged(buddy2);
    }

    public final void updateStatus(Buddy buddy)
    {
        updateGroupCount(buddy);
        removeSorted(buddy);
        insertSorted(buddy, true);
    }

    private synchronized void removeSorted(Rankable key)
    {
        int index = 0;
        if ((index = this.sorted.indexOf(key)) >= 0)
        {
            this.sorted.removeElementAt(index);
            if (this.listener != null)
            {
                this.listener.itemRemoved(index, key);
            }
        }
    }

    public final int indexOfBuddy(Buddy buddy)
    {
        return this.sorted.indexOf(buddy);
    }

    public final int indexOfGroup(Buddy2 group)
    {
        return this.sorted.indexOf(group);
    }

    /**
     * Puts the buddy at the end of the list, in place of an equal one, without counting it in a
     * group: the parsers build their lists of buddies with it.
     */
    public final void putBuddy(Buddy buddy)
    {
        putBuddy(buddy, false);
    }

    public final void putBuddy(Buddy buddy, boolean addToGroup)
    {
        int index = 0;
        if ((index = this.buddies.indexOf(buddy)) >= 0)
        {
            if (addToGroup)
            {
                Buddy oldBuddy = (Buddy)this.buddies.elementAt(index);
                Buddy2 group;
                if ((group = findGroup(oldBuddy.group)) != null)
                {
                    group.memberCount -= 1;
                    if (oldBuddy.isAvailable())
                    {
                        group.onlineCount -= 1;
                    }
                    if (group.memberCount == 0)
                    {
                        this.entries.removeElement(group);
                        removeSorted(group);
                    }
                    else
                    {
                        notifyGroupChanged(group);
                    }
                }
                removeSorted(buddy);
                oldBuddy.nickname = buddy.getLabel();
                oldBuddy.group = buddy.group;
                buddy = oldBuddy;
            }
            this.buddies.removeElementAt(index);
        }
        this.buddies.addElement(buddy);
        if (addToGroup)
        {
            Buddy2 buddyGroup;
            if ((buddyGroup = findGroup(buddy.group)) == null)
            {
                buddyGroup = new Buddy2(buddy.group);
                this.entries.addElement(buddyGroup);
                insertSorted(buddyGroup, true);
            }
            buddyGroup.memberCount += 1;
            if ((buddy.statusCode != 5) && (buddy.statusCode != 3))
            {
                buddyGroup.onlineCount += 1;
            }
            notifyGroupChanged(buddyGroup);
            insertSorted(buddy, true);
        }
    }

    private synchronized void notifyGroupChanged(Buddy2 group)
    {
        int index;
        if ((index = indexOfGroup(group)) >= 0)
        {
            if (this.listener != null)
            {
                this.listener.groupChanged(index, group);
            }
        }
    }

    public final void removeBuddy(Buddy buddy)
    {
        if (this.buddies.contains(buddy))
        {
            this.buddies.removeElement(buddy);
            removeSorted(buddy);
        }
        Buddy2 group2;
        if (this.entries.contains(group2 = new Buddy2(buddy.group)))
        {
            int index = this.entries.indexOf(group2);
            group2 = (Buddy2)this.entries.elementAt(index);
            group2.memberCount -= 1;
            if (buddy.isOnline())
            {
                group2.onlineCount -= 1;
            }
            if (group2.memberCount == 0)
            {
                this.entries.removeElementAt(index);
                removeSorted(group2);
                return;
            }
            notifyGroupChanged(group2);
        }
    }

    public final Buddy buddyAt(int index)
    {
        return (index >= 0) && (index < this.buddies.size()) ? (Buddy)this.buddies.elementAt(index) : null;
    }

    public final Buddy2 findGroup(String name)
    {
        for (int i = this.entries.size() - 1; i >= 0; i--)
        {
            Buddy2 group2;
            if ((group2 = (Buddy2)this.entries.elementAt(i)).name.equals(name))
            {
                return group2;
            }
        }
        return null;
    }

    public final int getSortedCount()
    {
        return this.sorted.size();
    }

    public final int getBuddyCount()
    {
        return this.buddies.size();
    }

    public final synchronized Rankable sortedAt(int index)
    {
        return (index >= 0) && (index < this.sorted.size()) ? 
                 (Rankable)this.sorted.elementAt(index) : null;
    }

    public final Buddy findBuddy(String label)
    {
        for (int i = 0; i < this.buddies.size(); i++)
        {
            Buddy buddyAtIndex = (Buddy)this.buddies.elementAt(i);
            if (label.toLowerCase().equals(buddyAtIndex.id.toLowerCase()))
            {
                return buddyAtIndex;
            }
        }
        return null;
    }

    public final Buddy addMessage(ChatMessage chatMessage)
    {
        Buddy buddy = findBuddy(chatMessage.sender);
        if (buddy == null)
        {
            buddy = new Buddy(chatMessage.sender);
            putBuddy(buddy, true);
        }
        chatMessage.contact = buddy;
        enqueue(buddy);
        buddy.addSubscriber(chatMessage);
        buddy.incrementUnread();
        return buddy;
    }

    private synchronized void enqueue(Buddy buddy)
    {
        if (!this.queue.contains(buddy))
        {
            this.queue.addElement(buddy);
        }
    }

    public final synchronized void markRead(Buddy buddy)
    {
        buddy.consumeUnread();
        this.queue.removeElement(buddy);
    }

    public final boolean hasQueued()
    {
        if (!this.queue.isEmpty())
        {
            return true;
        }
        return false;
    }

    public final synchronized Buddy popQueued()
    {
        return this.queue.isEmpty() ? null : (Buddy)this.queue.pop();
    }

    public final void setGroupHidden(Buddy2 group, boolean hidden)
    {
        group.collapsed = hidden;
        int size = this.buddies.size();
        for (int i = 0; i < size; i++)
        {
            Buddy buddy = (Buddy)this.buddies.elementAt(i);
            Buddy2 buddyGroup;
            if (((buddyGroup = findGroup(buddy.group)) != null) && (buddyGroup.equals(group)) && (buddyGroup.collapsed))
            {
                removeSorted(buddy);
            }
            else
            {
                if (this.sorted.indexOf(buddy) == -1)
                {
                    insertSorted(buddy, true);
                }
            }
        }
    }

    public final int countBuddies(int networkType)
    {
        int count = 0;
        Buddy buddy = null;
        int size = this.buddies.size();
        for (int i = 0; i < size; i++)
        {
            buddy = (Buddy)this.buddies.elementAt(i);
            if ((!buddy.group.equals("Not in List!")) && ((networkType == -1) || (buddy.networkType == networkType)))
            {
                count++;
            }
        }
        return count;
    }

    public final synchronized boolean trimToLimit(int maxCount, int targetNetwork)
    {
        boolean trimmed = false;
        int size;
        if ((size = getBuddyCount()) > maxCount)
        {
            int matchCount = 0;
            Buddy buddy;
            for (int i = 0; i < size; i++)
            {
                buddy = (Buddy)this.buddies.elementAt(i);
                if (((targetNetwork == -1) || (buddy.networkType == targetNetwork)) && (!buddy.group.equals("Not in List!")))
                {
                    matchCount++;
                    if (matchCount > maxCount)
                    {
                        trimmed = true;
                        removeBuddy(buddy);
                        i--;
                        size--;
                    }
                }
            }
        }
        return trimmed;
    }
}
