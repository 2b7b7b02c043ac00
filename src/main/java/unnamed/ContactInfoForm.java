/*
 * Shows the own account for editing: the name and password fields, then each profile field as
 * read-only text. Save hands the typed name and password to the registration service and leaves
 * the form. Other commands go to BaseForm.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Account Info: the own user name and password, which Save changes on the server, and the own
 * profile fields.
 */
public final class ContactInfoForm extends BaseForm
{
    private static Command saveCommand = new Command("Save", Command.OK, 1);

    /**
     * Field initializers run before the constructor body, so both fields start from the inherited
     * userName and password values.
     */
    private TextField userNameField = new TextField("User Name:", userName, 100, TextField.ANY);
    private TextField passwordField = new TextField("Password:", password, 100, TextField.PASSWORD);

    public ContactInfoForm()
    {
        super("Account Info");

        append(userNameField);
        append(passwordField);

        // The profile list is optional; when it is null, only the two text fields are shown.
        if (profileFields != null) {
            for (int i = 0; i < profileFields.size(); i++) {
                ProfileField field = (ProfileField) profileFields.elementAt(i);
                append(new StringItem(field.name + ":", field.value));
            }
        }

        addCommand(saveCommand);
        addCommands();
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (saveCommand.equals(c)) {
            RegistrationService service = (RegistrationService) serviceManager.getService("com.wm.wim.j2me.io.service.RegistrationService");
            // The values are sent as typed, without trimming, and the form is left as soon as this
            // call returns.
            service.registerUser(userNameField.getString(), passwordField.getString());
            goBack();
        } else {
            // Every command other than Save, including those added by addCommands, is left to
            // BaseForm's handler.
            super.commandAction(c, d);
        }
    }
}
