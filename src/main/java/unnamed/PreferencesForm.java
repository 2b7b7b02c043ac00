/*
 * A preferences screen with one exclusive choice that maps onto the saveUserName and savePassword
 * settings. The constructor shows the current flags. Save writes the chosen flags back, blanks the
 * stored user name or password that is no longer kept, persists the settings and returns. Discard
 * returns without changing anything.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class PreferencesForm extends BaseForm
{
  /**
   * Options are appended in the order None, User, User & Password, so index 0, 1 and 2 match the
   * switch in commandAction.
   */
  private ChoiceGroup c_save = new ChoiceGroup("Save: ", Choice.EXCLUSIVE);

  private static Command saveCommand = new Command("Save & Close", Command.SCREEN, 1);
  private static Command discardCommand = new Command("Discard", Command.SCREEN, 2);

  public PreferencesForm() {
    super("Preferences");
    this.c_save.append("None", null);
    this.c_save.append("User", null);
    this.c_save.append("User & Password", null);
    // Neither flag selects 0, user name only selects 1, and both select 2. A password flag without
    // the user name flag matches no branch, and the group keeps its default selection.
    if ((!Settings.getInstance().savePassword) && (!Settings.getInstance().saveUserName))
      this.c_save.setSelectedIndex(0, true);
    else if ((!Settings.getInstance().savePassword) && (Settings.getInstance().saveUserName))
      this.c_save.setSelectedIndex(1, true);
    else if ((Settings.getInstance().savePassword) && (Settings.getInstance().saveUserName)) {
      this.c_save.setSelectedIndex(2, true);
    }
    // The form is its own listener, so commandAction receives both commands.
    setCommandListener(this);
    addCommands();

    append(this.c_save);
  }

  public final void addCommands() {
    addCommand(saveCommand);
    addCommand(discardCommand);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c.equals(saveCommand)) {
      // Any other index leaves both flags unchanged.
      switch (this.c_save.getSelectedIndex()) {
      case 0:
        Settings.getInstance().saveUserName = false;
        Settings.getInstance().savePassword = false;
        break;
      case 1:
        Settings.getInstance().saveUserName = true;
        Settings.getInstance().savePassword = false;
        break;
      case 2:
        Settings.getInstance().saveUserName = true;
        Settings.getInstance().savePassword = true;
      }

      // Blanking runs after the flags are set, so choosing None clears both stored values before
      // saveSettings persists them.
      if (!Settings.getInstance().saveUserName)
        Settings.getInstance().userName = "";
      if (!Settings.getInstance().savePassword)
        Settings.getInstance().password = "";
      Settings.getInstance().saveSettings();
      goBack();
    }
    else if (c.equals(discardCommand))
      goBack();
  }
}
