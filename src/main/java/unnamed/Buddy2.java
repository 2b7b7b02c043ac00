package unnamed;

/**
 * A group row of the buddy list. onlineCount counts the online members, memberCount all
 * members, and collapsed is set while the group is collapsed.
 */
public final class Buddy2 implements Rankable
{
    public String name;
    public int onlineCount;
    public int memberCount;
    public boolean collapsed;

    public Buddy2(String name)
    {
        this.name = name;
    }

    public final String getLabel()
    {
        return name;
    }

    /**
     * Groups sort by name, ignoring case first; a group comes before the buddies of its own name.
     */
    public final int compareRank(Rankable who)
    {
        String other = (who instanceof Buddy2) ? ((Buddy2) who).name : ((Buddy) who).group;
        int k = name.toLowerCase().compareTo(other.toLowerCase());

        if (k == 0) {
            k = name.compareTo(other);

            if ((k == 0) && (who instanceof Buddy)) {
                return -1;
            }
        }
        return k;
    }

    public final boolean equals(Object obj)
    {
        return (obj instanceof Buddy2) && ((Buddy2) obj).name.equals(name);
    }

    public final int hashCode()
    {
        return name.hashCode();
    }
}
