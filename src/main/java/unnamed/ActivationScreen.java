/*
 * Form that shows an application ID taken from the ExpirationManager and reads a license key. On
 * Commit it checks the key and saves the activation. If Settings was initialized, it also
 * refreshes the buddy list and the online-status property. It then asks the parent
 * BuddyListScreen, if any, to refresh its commands. All other commands go to BaseForm. If the
 * account is already active, the constructor only shows an alert and never pushes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class ActivationScreen extends BaseForm
{
    private static Command commitCommand = new Command("Commit", Command.SCREEN, 50);
    private BuddyListScreen callback;
    private TextField keyField;
    private ExpirationManager account;

    public ActivationScreen(ExpirationManager account)
    {
        super("Activate Screen");

        this.account = account;

        append(new StringBuffer().append("Application ID: ").append(account.getTimeToken()).toString());
        // Max size 10 with constraint 2, which is TextField.NUMERIC in MIDP; commit still insists
        // on exactly five characters.
        keyField = new TextField("Enter Your license key: ", "", 10, 2);
        append(keyField);

        addCommand(commitCommand);
        addCommands();
        setCommandListener(this);

        if(account.codeSetActive)
            BaseForm.showAlert("Alert!", "You have already activated the application!");
        else
            BaseForm.pushScreen(this);
    }

    /**
     * The parent is stored only after the one-argument constructor has run, so callback is still
     * null while that constructor pushes the screen.
     */
    public ActivationScreen(ExpirationManager account, BuddyListScreen parentScreen)
    {
        this(account);
        this.callback = parentScreen;
    }

    public final void commandAction(Command cmd, Displayable displayable)
    {
        if(commitCommand.equals(cmd))
        {
            String keyStr = keyField.getString();

            // Length is checked before parsing, so "12345" goes on to parseInt while "1234" or
            // "123456" is rejected; every rejection pops this screen before the alert is shown.
            if(keyStr.length() != 5)
            {
                goBack();
                BaseForm.showAlert("Alert", "Invalid key!");

                return;
            }

            int key = 0;
            try
            {
                key = Integer.parseInt(keyStr);
            }
            catch(NumberFormatException ex)
            {
                goBack();
                BaseForm.showAlert("Alert", "Invalid key!");

                return;
            }

            if(account != null)
            {
                if(!account.verifyCode(key))
                {
                    goBack();
                    BaseForm.showAlert("Alert!", "Invalid key!");
                    return;
                }

                // Reached only when verifyCode() has accepted the parsed key.
                account.saveCodeSet2();

                if(Settings.initialized)
                {
                    // The flag is cleared before the refresh, so this block runs only once until
                    // something sets Settings.initialized again.
                    Settings.initialized = false;
                    
                    if(serviceManager != null)
                    {
                        BuddyService buddyService =
                        (BuddyService) serviceManager.getService("com.wm.wim.j2me.io.service.BuddyService");
                        buddyService.refresh();

                        ServerApi pService =
                        (ServerApi) serviceManager.getService("com.wm.wim.j2me.io.service.PropertyService");
                        pService.getProperties(null, "online-status");
                    }
                }

                // Lets the buddy list update its menu, presumably to drop the activation entry,
                // before this screen is popped.
                if(callback != null)
                    callback.refreshCommands();

                goBack();
                BaseForm.showAlert("", "Thank you!\n Activation Successful.");
            }

            return;
        }
        super.commandAction(cmd, displayable);
    }
}
