package unnamed;

/**
 * An item that has a label and can be compared with another one.
 */
public interface Rankable
{
    /**
     * Ordering between two Rankable items.
     */
    int compareRank(Rankable rankable);
    
    /**
     * Text shown for the item in lists.
     */
    String getLabel();
}
