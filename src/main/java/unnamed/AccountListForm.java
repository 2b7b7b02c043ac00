/*
 * Shows one row per IM network account, an image button plus a text label, and runs account
 * actions through per-item commands. A command on a button finds the account by the button's alt
 * text. It then either calls the foreign-domain or registration service, or pushes an edit or
 * import form whose commands return to commandAction(Command, Displayable). Account i always has
 * its image at item 2i and its label at 2i+1, and the callbacks rely on this to refresh a row.
 * selectedAccount and the form fields carry state from opening a secondary form until its OK or
 * Import.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AccountListForm extends BaseForm implements ItemStateListener, BuddyListListener, ItemCommandListener, ContactListener {
    /**
     * updateItemCommands picks which of the first five commands an account button has; the last
     * three are added to the import and edit forms.
     */
    private static Command connectCommand = new Command ("Connect", Command.ITEM, 1);
    private static Command disconnectCommand = new Command ("Disconnect", Command.ITEM, 2);
    private static Command removeAccountCommand = new Command ("Remove Account", Command.ITEM, 2);
    private static Command importBuddyListCommand = new Command ("Import Buddy List", Command.ITEM, 2);
    private static Command editAccountCommand = new Command ("Edit Account", Command.ITEM, 4);
    private static Command importCommand = new Command ("Import", Command.OK, 1);
    private static Command cancelCommand = new Command ("Cancel", Command.CANCEL, 1);
    private static Command okCommand = new Command ("OK", Command.OK, 1);

    /**
     * Each secondary form is set when pushed and nulled once closed.
     */
    private BaseForm editForm;
    private BaseForm importForm;
    /**
     * The caller's account list; its order fixes the row order, so account i maps to items 2i and
     * 2i+1.
     */
    private Vector accounts;
    private Network selectedAccount;
    /**
     * On the import form the choice is item 0, and the group-name field, when present, is item 1.
     */
    private ChoiceGroup groupChoice;
    private TextField groupNameField;

    public AccountListForm (Vector accounts){
        super ("IM Networks");

        this.accounts = accounts;

        // Rows are built before the listeners attach and before the domain-status request, so any
        // later account callback already finds account i's image at item 2i.
        buildAccountItems ();
        setItemStateListener (this);
        setCommandListener (this);
        addCommands();
        serviceManager.notifyListeners (this);

        RegService foreignDomainService = (RegService)serviceManager.getService ("com.wm.wim.j2me.io.service.ForeignDomainService");

        foreignDomainService.requestDomainStatus (this.accounts);
    }

    public final void addCommands (){
        super.addCommands();
    }

    /**
     * Handles Cancel and Import from the import form and OK from the edit form; any other command
     * goes to BaseForm.
     */
    public final void commandAction(Command c, Displayable d){
        RegService foreignDomainService = (RegService) serviceManager.getService ("com.wm.wim.j2me.io.service.ForeignDomainService");

        if (cancelCommand.equals (c)){
            if ((null == importForm) == false){
                importForm.goBack();
                importForm = null;
            }
        }
        else if (importCommand.equals (c)){
            // Import acts only while the import form exists and is on screen.
            if (importForm != null && importForm.isShown()){
                importBuddyList (selectedAccount);
            }
        }
        else if (okCommand.equals (c)) {
            // The edit form holds two text fields in a fixed order, user name at 0 and password at
            // 1, as appended when Edit Account is chosen.
            TextField userNameTextField = (TextField) editForm.get (0);
            String userName = userNameTextField.getString();

            TextField passwordTextField = (TextField) editForm.get (1);
            String password = passwordTextField.getString();

            // An empty user name or password shows an error and leaves the edit form open without
            // calling any service.
            if ("".equals (userName)){
                showError ("Username cannot be empty");

                return;
            }

            if ("".equals (password)){
                showError ("Password cannot be empty");

                return;
            }

            // The account is disconnected before it is registered with the new credentials, and
            // then the edit form is closed if it is still shown.
            if (selectedAccount != null){
                foreignDomainService.disconnectDomain (selectedAccount.name);

                RegistrationService regService = (RegistrationService) serviceManager.getService ("com.wm.wim.j2me.io.service.RegistrationService");

                regService.register (userName, password, selectedAccount.name);

                if (editForm != null && editForm.isShown()){
                    editForm.goBack();
                    editForm = null;
                }
            }
        }
        else
            super.commandAction (c, d);
        }

        /**
         * Turns the import form's choice into group arguments for the foreign-domain import.
         * prefix stays -1 and groupName stays null unless the product check below matches.
         */
        private void importBuddyList (Network network){
            if (network == null || importForm == null) return;

            RegService foreignDomainService = (RegService)serviceManager.getService ("com.wm.wim.j2me.io.service.ForeignDomainService");
            String groupName = null;
            int prefix = -1;

            // Under this same condition the import form offers only the first two choices, so the
            // branch for choice 2 cannot replace the fixed group name.
            if (Settings.initialized && UserAgent.skypeProductName.equals ("J2ME_SKYPE") && 6 == network.type) {
                prefix = LogonScreen.maxFreeBuddies;
                groupName = "Chatlink";
            }

            String newParentName = null;

            // Choice 0 keeps the source groups. Choice 1 passes the trimmed field text as
            // newParentName, and choice 2 passes it as groupName. For example, choice 1 with "
            // Work " typed gives newParentName "Work".
            switch (groupChoice.getSelectedIndex()){
                case 1: // Import in a group...
                    newParentName = groupNameField.getString().trim();
                    if ("".equals (newParentName)){
                        showError ("Group name could not be empty!");

                        return;
                    }

                    break;
                case 2: // Import only group...
                    groupName = groupNameField.getString().trim();
                    if ("".equals (groupName)){
                        showError ("Group name could not be empty!");

                        return;
                    }

                    break;
            }

            // An empty group name above keeps the form open for correction. Otherwise the listener
            // is detached before closing, so commands from this form cannot reach commandAction
            // again.
            importForm.setCommandListener (null);
            importForm.goBack();

                foreignDomainService.importBuddyList (network.name, groupName, newParentName, true, prefix);
            importForm = null;
        }

        /**
         * Appends two items per account in list order. The first is an image button whose alt text
         * is the account name, which findAccount matches later. The second is a label that adds
         * the prefix for secure accounts; for example, a secure "netA" with prefix "user1" gives "
         * netA (user1)".
         */
        private void buildAccountItems (){
            int size = accounts.size();

            for (int i = 0; i < size; i++){
                Network network = (Network) accounts.elementAt (i);

                ImageItem accountItem = new ImageItem ("", accountImage (network), ImageItem.LAYOUT_LEFT, network.name, ImageItem.BUTTON);

                updateItemCommands (accountItem, network);

                accountItem.setItemCommandListener (this);

                append (accountItem);

                StringItem networkLabel = new StringItem ("", " " + network.name + (network.secure ? " (" + network.prefix + ")" : ""), Item.PLAIN);

                networkLabel.setLayout (Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_SHRINK);

                append (networkLabel);
            }

        }

        /**
         * Edit Account is always added. A secure, enabled account also gets Import Buddy List and
         * Disconnect; a secure, disabled one gets Connect; both get Remove Account. A non-secure
         * account keeps only Edit. Commands of the other state are removed, so calling this again
         * after a change leaves just the set for the new state.
         */
        private static void updateItemCommands (Item accountItem, Network network){
            accountItem.addCommand (editAccountCommand);

            if (network.secure){
                if (network.enabled) {
                    accountItem.removeCommand (connectCommand);
                    accountItem.addCommand (importBuddyListCommand);
                    accountItem.addCommand (disconnectCommand);
                }
                else {
                    accountItem.removeCommand (importBuddyListCommand);
                    accountItem.removeCommand (disconnectCommand);
                    accountItem.addCommand (connectCommand);
                }

                accountItem.addCommand (removeAccountCommand);
            }
            else {
                accountItem.removeCommand(connectCommand);
                accountItem.removeCommand(disconnectCommand);
                accountItem.removeCommand(removeAccountCommand);
                accountItem.removeCommand(importBuddyListCommand);
            }
        }


        /**
         * The icon state comes from the flags: 5 when not secure, 4 when secure and enabled, 3
         * when secure and disabled.
         */
        private static Image accountImage (Network network){
            int state = 5;

            if (network.secure){
                state = network.enabled ? 4 : 3;
            }

            return Icons.getIcon (network.type, state);
        }

        /**
         * Handles commands on account buttons. Any item that is not an image, or whose name
         * matches no account, is ignored.
         */
        public final void commandAction (Command command, Item item){
            if ((item instanceof ImageItem) == false) return;

            ImageItem prvItem = (ImageItem) item;
            String accountName = prvItem.getAltText();

            Network network = findAccount (accountName);

            if (null == network) return;

            RegService foreignDomainService = (RegService) serviceManager.getService ("com.wm.wim.j2me.io.service.ForeignDomainService");

            if (connectCommand.equals (command)){
                foreignDomainService.connectDomain (network.name);
            }
            else if (disconnectCommand.equals (command)){
                foreignDomainService.disconnectDomain (network.name);
            }
            else if (removeAccountCommand.equals (command)){
                // Removal disconnects, unregisters, then marks the account non-secure in memory;
                // this method itself does not refresh the row's icon, label or commands.
                foreignDomainService.disconnectDomain (network.name);

                RegistrationService regService = (RegistrationService) serviceManager.getService ("com.wm.wim.j2me.io.service.RegistrationService");

                regService.unregister (network.name);

                network.secure = false;
            }
            else if (editAccountCommand.equals (command)){
                // The user name is prefilled from the prefix only for a secure account that has
                // one; otherwise it starts empty.
                editForm = new BaseForm (network.name);

                editForm.addCommands();
                editForm.addCommand (okCommand);
                editForm.setCommandListener (this);

                String userName = "";

                if (network.secure && network.prefix != null){
                    userName = network.prefix;
                }

                editForm.append (new TextField ("User Name:", userName, 100, TextField.ANY));
                editForm.append (new TextField ("Password:", "", 100, TextField.ANY | TextField.PASSWORD));

                selectedAccount = network;

                pushScreen (editForm);
            }
            else if (importBuddyListCommand.equals (command)) {
                // A new import form starts with only the choice group. groupNameField is reset so
                // that itemStateChanged builds a fresh field for this form.
                importForm = new BaseForm("Import Buddy list from " + network.name);
                groupNameField = null;

                importForm.addCommand (cancelCommand);
                importForm.addCommand (importCommand);
                importForm.setCommandListener (this);

                groupChoice = new ChoiceGroup ("", ChoiceGroup.EXCLUSIVE);

                groupChoice.append ("Keep " + network.name + " groups", null);
                groupChoice.append ("Import in a group...", null);

                // The third choice is left out in exactly the case where importBuddyList fixes the
                // group name to "Chatlink".
                if (Settings.initialized == false || UserAgent.skypeProductName.equals ("J2ME_SKYPE") == false || 6 != network.type)
                    groupChoice.append ("Import only group...", null);


                importForm.setItemStateListener (this);
                importForm.append (groupChoice);

                selectedAccount = network;

                pushScreen (importForm);
            }
        }

        /**
         * Case-insensitive linear search of the account list; returns the first match or null.
         */
        private Network findAccount (String accountName){
            int size = accounts.size();

            for (int i = 0; i < size; i++){
                Network network = (Network) accounts.elementAt(i);

                if (network.name.toLowerCase().equals (accountName.toLowerCase()))
                    return network;
            }

            return null;
        }

        /**
         * Keeps the import form at one or two items. Choices 1 and 2 show the group-name field as
         * item 1, and any other choice removes it. The field is deleted before it is appended
         * again, so it never appears twice. Choice 1 fills it with the account name and choice 2
         * clears it.
         */
        public final void itemStateChanged (Item item){
            if (item == groupChoice){
                int selectedIndex = groupChoice.getSelectedIndex();

                switch (selectedIndex){
                    case 1: //Import in a group...
                    case 2: //Import only group...
                        if (importForm != null && selectedAccount != null){
                            if (groupNameField == null){
                                groupNameField = new TextField ("Enter group name: ",  "", 100, TextField.ANY);
                            }

                            if (importForm.size() == 2){
                                importForm.delete (1);
                            }

                            importForm.append (groupNameField);

                            groupNameField.setString (selectedIndex == 1 ? selectedAccount.name : "");
                        }
                        break;
                    default:
                        if (importForm != null && importForm.size() == 2) {
                            importForm.delete (1);
                        }

                        break;
                }
            }
        }

        /**
         * Finds the first account matching the name, ignoring case, and refreshes that row's icon
         * and commands. The flags are read from this form's own Network object, not from the
         * argument.
         */
        public final void onAccountUpdated (Network account){
            int size = accounts.size();

            for (int i = 0; i < size; i++){
                Network network = (Network) accounts.elementAt (i);

                if (account.name.toLowerCase().equals (network.name.toLowerCase())){
                    Item item = get (i << 1);

                    if (item instanceof ImageItem){
                        ((ImageItem)item).setImage (accountImage (network));

                        updateItemCommands (item, network);
                    }

                    break;
                }
            }
        }

        /**
         * Each reported account is located with Vector.indexOf, so matching follows
         * Network.equals. Only the icon and commands of the matched row are refreshed; labels stay
         * as they are.
         */
        public final void onAccountsUpdated (Vector accounts2){
            int size = accounts2.size();

            for (int i = 0; i < size; i++){
                Network account = (Network) accounts2.elementAt (i);

                int index = accounts.indexOf (account);

                if (index >= 0){
                    Network network = (Network) accounts.elementAt (index);
                    Item item = get (index << 1);

                    if (item instanceof ImageItem){
                        ((ImageItem) item).setImage (accountImage (network));

                        updateItemCommands (item, network);
                    }
                }
            }
        }

        public final void onImportFailed (String network, String reason){

        }

        public void onImportSucceeded (String network, int count){

        }

        public void onDomainListReceived (Vector networks){

        }

        public void onDomainListFailed (){

        }

        public void onSessionExpired (){

        }


        public final void logError (String logMessage){
        super.logError (logMessage);

        }

        public void onRegisteredDomainsReceived (Vector networks){

        }

        public void onRegisteredDomainsFailed (){

        }

        /**
         * Shown only when domain is non-null. Message "timeout" gives "Registration
         * opearation failed: timeout!".
         */
        public void onRegistrationFailed (String message, String domain){
            if (domain == null) return;

            StringBuffer errorMsg = new StringBuffer ("Registration opearation failed");

            if (message != null && "".equals (message) == false){
                errorMsg.append (": ").append (message);
            }

            errorMsg.append ("!");

            showError (errorMsg.toString());
        }

        /**
         * Finds the account by name, ignoring case, and refreshes its icon, commands and label in
         * the same format buildAccountItems uses. For example, account 3 uses items 6 and 7. A
         * null name, or a name not in the list, changes nothing.
         */
        public void onRegistered (boolean signup, String accountName, String username, String password){
            if (accountName == null) return;

            Network network = null;
            int index = -1;
            int size = accounts.size();

            for (int i = 0; i < size; i++){
                Network account = (Network) accounts.elementAt (i);

                if (account.name.toLowerCase().equals (accountName.toLowerCase())){
                    network = account;
                    index = i;
                    break;
                }
            }

            if (network != null){
                Item item = get (index << 1);

                if (item instanceof ImageItem){
                    ((ImageItem)item).setImage (accountImage (network));

                    updateItemCommands (item, network);

                    Item stringItem = get ((index << 1) + 1); //this one should be StringItem

                    if (stringItem instanceof StringItem){
                        ((StringItem)stringItem).setText (" " + network.name + (network.secure ? " (" + network.prefix + ")" : ""));
                    }
                }
            }
        }

        public void onCallFailed (){

        }

        public void onIncomingCall (String network, String caller){

        }

        public void onUnknownUser (String network, String user){

        }
    }
