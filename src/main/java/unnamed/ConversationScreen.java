/*
 * Shows one conversation as a form with a 200-character input field, a history header and the
 * buddy's stored messages, and sends the typed text through the message service. The constructor
 * marks the buddy read in the model, registers the screen with the shared service manager so the
 * listener callbacks below reach it, and adds the Send command. A message received later goes just
 * below the header. After a send, the result callback adds Send again and, on success, clears the
 * field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ConversationScreen extends BaseForm implements MessageListener2 {
    private Buddy conversation;
    private TextField messageField;
    private static Command sendCommand = new Command("Send", Command.SCREEN, 1);

    public ConversationScreen(SortedItemModel model, Buddy buddy) {
        super("MESSAGE");
        this.conversation = buddy;
        // Only a buddy with unread messages is marked read, so opening an already-read
        // conversation leaves the model alone.
        if (buddy.hasUnread()) {
            model.markRead(buddy);
        }

        this.messageField = new TextField("", "", 200, TextField.ANY);
        this.append(this.messageField);
        this.append(new StringItem("", "--- History ---"));
        ChatMessage[] history;
        int count = (history = buddy.getSubscribers()).length;

        // History is listed newest first
        for(int i = count - 1; i >= 0; --i) {
            StringItem item;
            (item = new StringItem(history[i].getDisplayName(), " " + history[i].body)).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            this.append(item);
        }

        this.setCommandListener(this);
        // Registration makes this form one of the service manager's listeners, which is how send
        // results and incoming messages reach the callbacks below.
        serviceManager.notifyListeners(this);
        this.showSendCommand(model.findBuddy(buddy.id) == null);
    }

    private void showSendCommand(boolean enabled) {
        this.addCommand(sendCommand);
        super.addCommands();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(sendCommand)) {
            String text;
            // Null or empty input sends nothing. The field is cleared only in onMessageSent, so
            // after a failed send the text stays in the field for another try.
            if ((text = this.messageField.getString()) != null && text.length() != 0) {
                ((MessageService)serviceManager.getService("com.wm.wim.j2me.io.service.MessageService")).sendMessage(new ChatMessage(this.conversation.id, text, ""));
            }
        } else {
            super.commandAction(command, displayable);
        }
    }

    public final String getConversationId() {
        return this.conversation.id;
    }

    public final void onMessageReceived(ChatMessage message) {
        StringItem item;
        (item = new StringItem(message.getDisplayName(), " " + message.body)).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        // Index 2 is the slot right after the input field (0) and the history header (1), so each
        // new message appears at the top of the list, above older history.
        this.insert(2, item);
    }

    /**
     * Shows the error and puts the base form's commands back; the input field keeps whatever was
     * typed.
     */
    public final void logError(String error) {
        showError(error);
        super.addCommands();
    }

    /**
     * Message lists are only logged here; the history on screen is the one read from the buddy
     * when the form was built.
     */
    public final void onMessageListReceived(Vector messages) {
        System.out.println("onMessageList - MessageSreen");
    }

    /**
     * Adding a command that is already on the screen does nothing in LCDUI, so re-adding Send
     * after each result cannot create duplicates.
     */
    public final void onMessageSent(ChatMessage message) {
        System.out.println("onSuccessfulSend - ms");
        this.messageField.setString("");
        this.addCommand(sendCommand);
    }

    public final void onMessageSendFailed(ChatMessage message) {
        System.out.println("onUnsuccessfulSend - ms");
        this.addCommand(sendCommand);
    }

    public final void onMessageStreamClosed() {
    }
}
