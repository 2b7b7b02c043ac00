/*
 * Marker interface that adds nothing to MessageListener.
 */
package unnamed;

public interface Message extends MessageListener
{
}
