package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The server host and port, saved in the settings for the next login. A port that is not a number
 * is saved as 0, which falls back to the application properties.
 */
public final class ServerSettingsForm extends BaseForm
{
    private static Command saveCommand = new Command("Save", Command.OK, 1);

    private TextField hostField = new TextField("Host:", Settings.getInstance().serverHost, 100, TextField.ANY);
    private TextField portField = new TextField("Port:", String.valueOf(Settings.getInstance().serverPort), 5, TextField.NUMERIC);

    public ServerSettingsForm()
    {
        super("Server Settings");

        append(hostField);
        append(portField);

        addCommand(saveCommand);
        addCommands();
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (saveCommand.equals(c)) {
            Settings settings = Settings.getInstance();
            settings.serverHost = hostField.getString().trim();
            try {
                settings.serverPort = Integer.parseInt(portField.getString());
            } catch (NumberFormatException e) {
                settings.serverPort = 0;
            }
            settings.saveSettings();
            goBack();
        } else {
            super.commandAction(c, d);
        }
    }
}
