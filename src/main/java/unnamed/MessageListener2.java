/*
 * Receives the fetched message list and whether each sent ChatMessage went out or failed.
 */
package unnamed;

import java.util.Vector;

/**
 * Message callbacks of MessageService.
 */
public interface MessageListener2 extends MessageListener
{
    public void onMessageListReceived(Vector messages);

    public void onMessageSent(ChatMessage message);

    public void onMessageSendFailed(ChatMessage message);
}
