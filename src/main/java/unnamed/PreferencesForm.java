package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class PreferencesForm extends BaseForm
{
  /**
   * Type 1 is ChoiceGroup.EXCLUSIVE, so exactly one entry is selected.
   */
  private ChoiceGroup c_save = new ChoiceGroup("Save: ", 1);

  private static Command saveCommand = new Command("Save & Close", 1, 1);
  private static Command discardCommand = new Command("Discard", 1, 2);

  public PreferencesForm() {
    super("Preferences");
    this.c_save.append("None", null);
    this.c_save.append("User", null);
    this.c_save.append("User & Password", null);
    // Neither flag selects 0, nickname only selects 1, and both select 2. A status flag without
    // the nickname flag matches no branch, and the group keeps its default selection.
    if ((!ServiceSettings.getInstance().saveStatusText) && (!ServiceSettings.getInstance().saveNickName))
      this.c_save.setSelectedIndex(0, true);
    else if ((!ServiceSettings.getInstance().saveStatusText) && (ServiceSettings.getInstance().saveNickName))
      this.c_save.setSelectedIndex(1, true);
    else if ((ServiceSettings.getInstance().saveStatusText) && (ServiceSettings.getInstance().saveNickName)) {
      this.c_save.setSelectedIndex(2, true);
    }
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
      switch (this.c_save.getSelectedIndex()) {
      case 0:
        ServiceSettings.getInstance().saveNickName = false;
        ServiceSettings.getInstance().saveStatusText = false;
        break;
      case 1:
        ServiceSettings.getInstance().saveNickName = true;
        ServiceSettings.getInstance().saveStatusText = false;
        break;
      case 2:
        ServiceSettings.getInstance().saveNickName = true;
        ServiceSettings.getInstance().saveStatusText = true;
      }

      // Values the user chose not to keep are blanked before saveSettings runs.
      if (!ServiceSettings.getInstance().saveNickName)
        ServiceSettings.getInstance().nickName = "";
      if (!ServiceSettings.getInstance().saveStatusText)
        ServiceSettings.getInstance().statusText = "";
      ServiceSettings.getInstance().saveSettings();
      goBack();
    }
    else if (c.equals(discardCommand))
      goBack();
  }
}
