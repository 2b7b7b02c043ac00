/*
 * Edits the conference dial-in number and code. Both fields start from the stored settings. Save
 * stores the trimmed values and persists them before the form is left.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The conference dial-in number (item 0) and code (item 1), kept in Settings.conferenceNumber and
 * Settings.conferenceCode. ConferenceInvite takes over the commands when it shows this form.
 */
public final class ConferenceSettingsForm extends BaseForm
{
    public static Command saveCommand = new Command("Save", Command.OK, 1);
    public static Command closeCommand = new Command("Close", Command.BACK, 2);

    public ConferenceSettingsForm()
    {
        super("Conference Settings");

        // Item order matters: commandAction reads the number as item 0 and the code as item 1.
        append(new TextField("Conference Number:", Settings.getInstance().conferenceNumber, 50, TextField.PHONENUMBER));
        append(new TextField("Conference Code:", Settings.getInstance().conferenceCode, 50, TextField.PHONENUMBER));

        addCommand(saveCommand);
        addCommand(closeCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (saveCommand.equals(c)) {
            String number = ((TextField) get(0)).getString().trim();
            // An empty or all-blank number keeps the form open and stores nothing. The code may be
            // left empty.
            if (number.length() == 0) {
                showAlert("Alert!", "Conference Number is empty!");
                return;
            }
            Settings.getInstance().conferenceNumber = number;
            Settings.getInstance().conferenceCode = ((TextField) get(1)).getString().trim();
            Settings.getInstance().saveConferenceSettings();
        }
        // Reached after a successful save and for every other command, so Close leaves without
        // storing anything.
        goBack();
    }
}
