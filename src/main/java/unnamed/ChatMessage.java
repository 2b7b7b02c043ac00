package unnamed;

public final class ChatMessage
{
  public String sender;
  public String body;
  public Buddy contact;
  public boolean outgoing;

  public ChatMessage(String sender, String body, String timeStamp)
  {
    this.sender = sender;
    this.body = body;
  }

  /**
   * Outgoing lines show the own user name, or "You:" in anonymous mode. Incoming lines prefer the
   * contact's label to the raw sender.
   */
  public final String getDisplayName() {
    if (this.outgoing) {
      if (Settings.getInstance().anonymousMode) {
        return "You:";
      }
      return Settings.getInstance().userName;
    }
    String str = this.sender;

    if (this.contact != null) {
      str = this.contact.getLabel();
    }
    return str;
  }

  public final void markAsOwn() {
    this.outgoing = true;
  }

  /**
   * In anonymous mode an outgoing message reads "You: hi", not the "You:: hi" that getDisplayName
   * would produce.
   */
  public final String toString() {
    if ((Settings.getInstance().anonymousMode) && 
      (this.outgoing)) {
      return "You: " + this.body;
    }

    return getDisplayName() + ": " + this.body;
  }
}
