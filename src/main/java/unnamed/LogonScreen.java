/*
 * Runs sign-in. It builds the username, password and status form, checks the evaluation license,
 * may ask an anonymous user whether an account already exists, and then connects on a background
 * thread. Connecting replaces the shared service manager and registers this screen with it. Server
 * callbacks then chain the steps: registration or login, an optional status change, the network
 * list, the registered domains, the buddy list, and finally the buddy list screen and domain
 * connection. Credentials and the chosen status are kept in BaseForm's static userName, password
 * and loginStatus and in Settings. The login, resume and communication failure handlers
 * disconnect, unregister, dismiss WaitForm and restore the main commands.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

public final class LogonScreen
    extends BaseForm
    implements
        ConnectionListener,
        ContactListListener,
        BuddyListListener,
        SessionListener,
        ContactListener
{
    /**
     * Buddy cap passed to trimToLimit in onBuddyList and printed in the warning text. It applies
     * only when Settings.initialized is true and the product-name check passes.
     */
    public static int maxFreeBuddies = 20;
    /**
     * Maximum character counts for the username and password text fields.
     */
    private static int usernameMaxLength = 100;
    private static int passwordMaxLength = 100;
    private static Command loginCommand = new Command("Login", Command.SCREEN, 2);
    private static Command exitCommand = new Command("Exit", Command.STOP, 1);
    private static Command serverSettingsCommand = new Command("Server Settings", Command.SCREEN, 3);
    private static Command preferencesCommand = new Command("Preferences", Command.SCREEN, 4);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private static Command activateCommand = new Command("Activate", Command.SCREEN, 50);
    /**
     * hasAccount and noAccount appear only on the existing-account prompt, and confirmSwitch and
     * cancelSwitch only on the switch-user prompt. Each "Yes" is a separate Command object, so the
     * equals checks in commandAction can tell the prompts apart.
     */
    private static Command hasAccountCommand = new Command("Yes", Command.SCREEN, 2);
    private static Command noAccountCommand = new Command("No", Command.SCREEN, 1);
    private static Command switchUserCommand = new Command("Switch WebM User", Command.SCREEN, 60);
    private static Command confirmSwitchCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command cancelSwitchCommand = new Command("No", Command.SCREEN, 1);
    /**
     * okCommand acknowledges the license notice and buddyLimitOkCommand the buddy-limit warning;
     * this screen listens for both.
     */
    private static Command okCommand = new Command("OK", Command.OK, 1);
    private static Command conferenceSettingsCommand = new Command("Conference Settings", Command.SCREEN, 5);
    private static Command buddyLimitOkCommand = new Command("OK", Command.OK, 1);
    public TextField usernameField;
    public TextField passwordField;
    /**
     * Exclusive choice whose selected index picks an entry of statusNames; connect reads it into
     * loginStatus.
     */
    private ChoiceGroup statusChoice;
    private String statusNames[];
    /**
     * Set when the buddy list arrives; onResumeSucceeded treats null as meaning login has not
     * finished yet.
     */
    private SortedItemModel buddyModel;
    /**
     * Network list kept from the domain reply, narrowed to one entry in one product variant. It is
     * later merged with the registered domains and handed to the buddy list screen and to domain
     * connection.
     */
    private Vector networks;
    /**
     * The prompt forms are kept so their command handlers can check isShown before going back;
     * afterwards they are set to null.
     */
    private BaseForm existingAccountScreen;
    private BaseForm switchUserScreen;
    /**
     * When true, a successful login only reloads the status and messages and skips the network and
     * buddy-list steps, and onRegistered ignores its result.
     */
    public boolean pendingStatusUpdate;
    private BaseForm licenseScreen;



    public LogonScreen()
    {
        super("Logon screen");
        this.statusNames = (new String[] {
            "Online", "Away", "Busy", "Not Available"
        });
        // The static credentials must be loaded before the fields are built. Each field is
        // prefilled only when its save flag is set; otherwise it starts empty.
        loadSavedCredentials();
        this.usernameField = new TextField("USERNAME", Settings.getInstance().saveUserName
                 ? userName : "", LogonScreen.usernameMaxLength, TextField.ANY);
        this.passwordField = new TextField("PASSWORD", Settings.getInstance().savePassword
                 ? password : "", LogonScreen.passwordMaxLength, TextField.PASSWORD);
        this.statusChoice = new ChoiceGroup("STATUS", Choice.EXCLUSIVE, this.statusNames, null);
        BaseForm.logonScreen = this;
        this.addCommands();
        // In anonymous mode the credential fields stay off the form. hasAccount or confirmSwitch
        // later inserts them at positions 0 and 1, above the status choice.
        if(!Settings.getInstance().anonymousMode)
        {
            super.append(this.usernameField);
            super.append(this.passwordField);
        }
        this.statusChoice.setItemCommandListener(null);
        super.append(this.statusChoice);
        BaseForm.pushScreen(this);
        // Without an activation code, the license check runs with date warnings and the account
        // prompt follows only if the check passes. An activated copy goes straight to the prompt.
        if(!(ExpirationManager.getInstance()).codeSetActive)
        {
            boolean goAhead = checkLicense(true);
            if(goAhead)
                promptExistingAccount();
        } else
        {
            promptExistingAccount();
        }
    }

    /**
     * Acts only in anonymous mode. Without auto-login it pushes a yes/no question that
     * commandAction answers; with auto-login it connects at once. Outside anonymous mode nothing
     * happens and the user logs in by hand.
     */
    private void promptExistingAccount()
    {
        if(Settings.getInstance().anonymousMode)
        {
            if(!Settings.getInstance().autoLogin)
            {
                this.existingAccountScreen = new BaseForm();
                this.existingAccountScreen.addCommand(LogonScreen.noAccountCommand);
                this.existingAccountScreen.addCommand(LogonScreen.hasAccountCommand);
                this.existingAccountScreen.setCommandListener(this);
                this.existingAccountScreen.append("Do you have an existing Webmessenger account?");
                BaseForm.pushScreen(this.existingAccountScreen);
            } else
            {
                connect();
            }
        }
    }

    private static void loadSavedCredentials()
    {
        userName = Settings.getInstance().userName;
        password = Settings.getInstance().password;
    }

    /**
     * Activate is offered only while no activation code is active, and Switch User only in
     * anonymous mode. The failure handlers call this to restore the menu.
     */
    public void addCommands()
    {
        super.addCommand(LogonScreen.loginCommand);
        super.addCommand(LogonScreen.exitCommand);
        super.addCommand(LogonScreen.serverSettingsCommand);
        super.addCommand(LogonScreen.conferenceSettingsCommand);
        super.addCommand(LogonScreen.preferencesCommand);
        if(!(ExpirationManager.getInstance()).codeSetActive)
            super.addCommand(LogonScreen.activateCommand);
        if(Settings.getInstance().anonymousMode)
            super.addCommand(LogonScreen.switchUserCommand);
    }

    /**
     * Takes off every command addCommands can add, including the conditional ones. LCDUI ignores
     * removal of a command that is not present.
     */
    public void removeMainCommands()
    {
        super.removeCommand(LogonScreen.loginCommand);
        super.removeCommand(LogonScreen.serverSettingsCommand);
        super.removeCommand(LogonScreen.conferenceSettingsCommand);
        super.removeCommand(LogonScreen.preferencesCommand);
        super.removeCommand(LogonScreen.exitCommand);
        super.removeCommand(LogonScreen.activateCommand);
        super.removeCommand(LogonScreen.switchUserCommand);
    }

    public void commandAction(Command c, Displayable d)
    {
        if(LogonScreen.loginCommand.equals(c))
        {
            // Login checks the license again without date warnings, so an expired license or a bad
            // clock stops here without a notice. Otherwise the typed text replaces the static
            // credentials before connect.
            boolean goAhead = checkLicense(false);
            if(!goAhead)
            {
                return;
            } else
            {
                userName = this.usernameField.getString();
                password = this.passwordField.getString();
                System.out.println((new StringBuffer()).append("host = ").append(Settings.getInstance().getServerUrl()).toString());
                connect();
                return;
            }
        }
        if(LogonScreen.exitCommand.equals(c))
        {
            // serviceManager stays null until the first connect, so Exit checks it before
            // unregistering.
            if(BaseForm.serviceManager != null)
                BaseForm.serviceManager.unregisterListener(this);
            BaseForm.exitApp();
            return;
        }
        if(c.equals(LogonScreen.serverSettingsCommand))
        {
            Form form = new ServerSettingsForm();
            BaseForm.pushScreen(form);
            return;
        }
        if(c.equals(LogonScreen.conferenceSettingsCommand))
        {
            Form form = new ConferenceSettingsForm();
            BaseForm.pushScreen(form);
            return;
        }
        if(c.equals(LogonScreen.preferencesCommand))
        {
            Form form = new PreferencesForm();
            BaseForm.pushScreen(form);
            return;
        }
        if(LogonScreen.cancelCommand.equals(c))
        {
            // Cancel while connecting returns to this screen and asks the server to log out. It
            // pauses 500 ms before disconnecting and then restores the commands; an interrupt only
            // ends the pause early.
            synchronized(this)
            {
                WaitForm.dismiss();
                BaseForm.getDisplay().setCurrent(this);
                if(BaseForm.serviceManager != null)
                {
                    EventDispatcher service = (EventDispatcher)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.LogoutService");
                    service.logout();
                    BaseForm.serviceManager.unregisterListener(this);
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch(InterruptedException interruptedexception) { }
                    BaseForm.serviceManager.disconnect();
                }
                addCommands();
            }
            return;
        }
        if(LogonScreen.activateCommand.equals(c))
        {
            new ActivationScreen(ExpirationManager.getInstance());
            return;
        }
        if(LogonScreen.switchUserCommand.equals(c))
        {
            // The switch-user warning is built only in anonymous mode; outside it the command does
            // nothing.
            if(Settings.getInstance().anonymousMode)
            {
                this.switchUserScreen = new BaseForm();
                this.switchUserScreen.addCommand(LogonScreen.cancelSwitchCommand);
                this.switchUserScreen.addCommand(LogonScreen.confirmSwitchCommand);
                this.switchUserScreen.setCommandListener(this);
                this.switchUserScreen.append("This operation will disable your current Webmessenger account. You should only proceed if you already have a different Webmessenger account and you want to use it instead from now on. Do you want to proceed?");
                BaseForm.pushScreen(this.switchUserScreen);
            }
        } else
        if(LogonScreen.confirmSwitchCommand.equals(c))
        {
            // Confirming leaves anonymous mode, clears both saved and static credentials, saves
            // the settings, and puts empty credential fields back at the top. The isShown check
            // ignores the command unless the prompt is the visible screen.
            if(this.switchUserScreen != null && this.switchUserScreen.isShown())
            {
                Settings.getInstance().setAnonymousMode(false);
                super.removeCommand(LogonScreen.switchUserCommand);
                Settings.getInstance().password = "";
                Settings.getInstance().userName = "";
                BaseForm.userName = "";
                BaseForm.password = "";
                Settings.getInstance().saveSettings();
                this.usernameField.setString("");
                this.passwordField.setString("");
                super.insert(0, this.usernameField);
                super.insert(1, this.passwordField);
                this.switchUserScreen.goBack();
                this.switchUserScreen = null;
            }
        } else
        if(LogonScreen.cancelSwitchCommand.equals(c))
        {
            if(this.switchUserScreen != null && this.switchUserScreen.isShown())
            {
                this.switchUserScreen.goBack();
                this.switchUserScreen = null;
            }
        } else
        if(LogonScreen.hasAccountCommand.equals(c))
        {
            // Yes clears the saved credentials, leaves anonymous mode and inserts the fields at 0
            // and 1 so the user can type an existing account. The prompt closes only if it is
            // still showing.
            Settings.getInstance().userName = "";
            Settings.getInstance().password = "";
            Settings.getInstance().setAnonymousMode(false);
            super.removeCommand(LogonScreen.switchUserCommand);
            super.insert(0, this.usernameField);
            super.insert(1, this.passwordField);
            if(this.existingAccountScreen != null && this.existingAccountScreen.isShown())
            {
                this.existingAccountScreen.goBack();
                this.existingAccountScreen = null;
            }
        } else
        if(LogonScreen.noAccountCommand.equals(c))
        {
            // No closes the prompt and connects. Anonymous mode is still on and auto-login off, so
            // the connect thread registers a generated account.
            if(this.existingAccountScreen != null && this.existingAccountScreen.isShown())
            {
                this.existingAccountScreen.goBack();
                this.existingAccountScreen = null;
            }
            connect();
        } else
        if(LogonScreen.okCommand.equals(c))
        {
            // Acknowledging the license notice checks again without date warnings, runs the
            // account prompt if allowed, and then closes the notice. The notice closes only if it
            // is still the visible screen.
            boolean goAhead = checkLicense(false);
            if(goAhead)
                promptExistingAccount();
            if(this.licenseScreen != null && this.licenseScreen.isShown())
            {
                this.licenseScreen.goBack();
                this.licenseScreen = null;
            }
        } else
        if(LogonScreen.buddyLimitOkCommand.equals(c))
        {
            // The buddy-limit warning closes itself through the displayable that carried the
            // command.
            BaseForm form = (BaseForm)d;
            form.goBack();
        } else
        {
            super.commandAction(c, d);
        }
    }

    /**
     * Empty credentials are replaced by generated ones (a 7-character password and an 8-character
     * user id) and shown in the fields before the registration request is sent.
     */
    private void registerAccount()
    {
        if("".equals(password))
        {
            password = randomAlphanumeric(7);
            this.passwordField.setString(password);
        }
        if("".equals(userName))
        {
            userName = randomAlphanumeric(8);
            this.usernameField.setString(userName);
        }
        // Progress text is added only when a wait form exists.
        if(WaitForm.instance != null)
            WaitForm.appendText("Creating Account...");
        RegistrationService service = (RegistrationService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.RegistrationService");
        service.register(userName, password, null);
    }

    /**
     * Captures the status name from the choice, for example index 1 gives "Away". It then drops
     * any earlier service manager, creates one for the configured server URL and registers this
     * screen before the thread starts, so the thread's results come back to these callbacks.
     */
    private void connect()
    {
        loginStatus = this.statusNames[this.statusChoice.getSelectedIndex()];
        if(BaseForm.serviceManager != null)
            BaseForm.serviceManager.disconnect();
        BaseForm.serviceManager = new ServiceManager(Settings.getInstance().getServerUrl());
        BaseForm.serviceManager.notifyListeners(this);
        Thread thread = new Thread() {
            private final LogonScreen screen;

            {
                screen = LogonScreen.this;
            }

            public final void run()
            {
                // The wait form is shown from the worker thread, with Cancel handled by this
                // screen, and the protocol queue is cleared before connecting.
                WaitForm.show("Connecting...");
                WaitForm.instance.addCommand(LogonScreen.getCancelCommand());
                WaitForm.instance.setCommandListener(this.screen);
                ProtocolBase.clearQueue();
                try
                {
                    // A connect failure goes to onOpenError, and the thread ends without logging
                    // in or registering.
                    BaseForm.serviceManager.connect();
                }
                catch(ProtocolException pe)
                {
                    pe.printStackTrace();
                    this.screen.onOpenError();
                    return;
                }
                // Anonymous users without saved credentials get an account created first
                if(Settings.getInstance().anonymousMode && !Settings.getInstance().autoLogin)
                {
                    LogonScreen.startRegistration(this.screen);
                } else
                {
                    WaitForm.appendText("Logging in...");
                    AuthenticationService service = (AuthenticationService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.AuthenticationService");
                    // Login uses the static credentials and the MIDlet's Auth-Type property; the
                    // outcome arrives through the listener callbacks.
                    service.login(BaseForm.userName, BaseForm.password, BaseForm.getMidlet().getAppProperty("Auth-Type"));
                }
            }
        }
;
        thread.start();
    }

    public void onSessionExpired()
    {
    }

    /**
     * A failed connection is reported through logError with a hint about the server address.
     */
    public void onOpenError()
    {
        System.out.println("onOpenError");
        logError("Communication Error\n probably wrong server");
    }

    /**
     * Returns whether login may go ahead; it is always true for one product-name value or once an
     * activation code is active. getDaysRemaining of -1 means a bad date and 0 means expired, and
     * both block; any other value passes. Only with checkDate set is a notice shown. For example,
     * 12 days shows "expire in 12 days" and returns true. Above 30 days there is no notice, and
     * the OK handler runs directly.
     */
    private boolean checkLicense(boolean checkDate)
    {
        if(UserAgent.skypeProductName.equals("J2ME_SKYPE"))
            return true;
        boolean goAhead = true;
        ExpirationManager manager = ExpirationManager.getInstance();
        if(manager.codeSetActive)
            return true;
        if(null != manager)
        {
            String infoStr = "";
            int daysLeft = manager.getDaysRemaining();
            if(daysLeft == -1)
            {
                infoStr = "Incorrect current date";
                goAhead = false;
            } else
            if(daysLeft == 0)
            {
                infoStr = (new StringBuffer()).append("The evaluation version of ").append("Webmessenger J2ME client has expired. ").append("If you want to purchase the full version ").append("contact Webmessenger. Your Application ID is ").append(manager.getTimeToken()).append(" . To activate select ").append("the Active option from the menu.").toString();
                goAhead = false;
            } else
            if(checkDate)
                if(daysLeft <= 30)
                    infoStr = (new StringBuffer()).append("This evaluation version will expire in ").append(daysLeft).append(" days. ").append("Your Application ID is ").append(manager.getTimeToken()).append(". ").append("If you have purchased the full version and have a").append(" license key, select the Active option from the menu.").toString();
                else
                    commandAction(okCommand, null);
            if(infoStr.length() > 0 && checkDate)
            {
                this.licenseScreen = new BaseForm();
                this.licenseScreen.addCommand(LogonScreen.okCommand);
                this.licenseScreen.setCommandListener(this);
                this.licenseScreen.append(infoStr);
                BaseForm.pushScreen(this.licenseScreen);
            }
        }
        return goAhead;
    }

    /**
     * Ends the connection attempt: disconnect, unregister, close the wait form and show this
     * screen with its commands, then report the message.
     */
    public void logError(String error)
    {
        System.out.println("onCommunicationError");
        BaseForm.serviceManager.disconnect();
        BaseForm.serviceManager.unregisterListener(this);
        WaitForm.dismiss();
        BaseForm.getDisplay().setCurrent(this);
        addCommands();
        BaseForm.showError(error);
    }

    public void onAccountUpdatedNoop()
    {
    }

    /**
     * Records the user id and stores the credentials. Settings.initialized becomes true only
     * without an activation code, which is one condition for the buddy cap. The status property is
     * sent only when the chosen status is not "online", lowercased, so "Not Available" goes out as
     * "not available". Then either the pending-update path or the network list request follows.
     */
    public void onLoginSucceeded(String userId)
    {
        System.out.println("onSuccessfulLogin");
        Settings.initialized = !ExpirationManager.getInstance().codeSetActive;
        Settings.getInstance().userId = userId;
        Settings.getInstance().updateCredentials(userName, password);
        boolean changeStatus;
        Vector properties;
        ProfileField profileField;
        ServerApi service;
        if(!loginStatus.toLowerCase().equals("online"))
        {
            changeStatus = true;
        } else
        {
            changeStatus = false;
        }
        if(changeStatus)
        {
            properties = new Vector();
            profileField = new ProfileField("online-status");
            profileField.value = loginStatus.toLowerCase();
            properties.addElement(profileField);
            service = (ServerApi)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.PropertyService");
            service.setProperties(properties);
        }
        if(this.pendingStatusUpdate)
        {
            loadInitialState();
            this.pendingStatusUpdate = false;
            return;
        }
        RegService domainService = (RegService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.ForeignDomainService");
        domainService.listDomains();
        WaitForm.appendText("Getting Available IM Networks...");
    }

    /**
     * Requests the online-status property and pending messages, then unregisters this screen, so
     * their replies reach other listeners only.
     */
    private void loadInitialState()
    {
        ServerApi pservice = (ServerApi)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.PropertyService");
        pservice.getProperties(null, "online-status");
        MessageService mesService = (MessageService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.MessageService");
        mesService.fetchMessages();
        BaseForm.serviceManager.unregisterListener(this);
    }

    /**
     * Clears both fields and resets the status to Online (index 0); unlike logError, it does not
     * call setCurrent.
     */
    public void onLoginFailed()
    {
        System.out.println("onUnsuccessfulLogin");
        BaseForm.serviceManager.disconnect();
        BaseForm.serviceManager.unregisterListener(this);
        WaitForm.dismiss();
        BaseForm.showError("Wrong user name or password! Try again!");
        addCommands();
        this.usernameField.setString("");
        this.passwordField.setString("");
        this.statusChoice.setSelectedIndex(0, true);
    }

    public void onConnectionLost()
    {
    }

    /**
     * A resumed connection replays the login-success path with the stored user id, but only if no
     * buddy list has arrived yet.
     */
    public void onResumeSucceeded()
    {
        if(this.buddyModel == null)
        {
            System.out.println("onConnectionResumeSucceeded");
            onLoginSucceeded(Settings.getInstance().userId);
        }
    }

    /**
     * Clears both fields but keeps the chosen status.
     */
    public void onResumeFailed()
    {
        System.out.println("onConnectionResumeFailed");
        BaseForm.serviceManager.disconnect();
        BaseForm.serviceManager.unregisterListener(this);
        WaitForm.dismiss();
        BaseForm.showError("Connection to the server lost! Please try again later!");
        addCommands();
        this.usernameField.setString("");
        this.passwordField.setString("");
    }

    /**
     * Last login step: it keeps the model, unregisters and pushes the buddy list screen. If
     * trimToLimit reports a cut to maxFreeBuddies (20), a warning is pushed on top. On the first
     * anonymous run the registration wizard gets the networks; otherwise the domains are
     * connected.
     */
    public void onBuddyList(SortedItemModel list)
    {
        System.out.println("onBuddyList");
        this.buddyModel = list;
        BaseForm.serviceManager.unregisterListener(this);
        Screen form = new BuddyListScreen(this.buddyModel, this.networks);
        WaitForm.dismiss();
        BaseForm.pushScreen(form);
        if(Settings.initialized && UserAgent.skypeProductName.equals("J2ME_SKYPE") && list.trimToLimit(maxFreeBuddies, -1))
        {
            BaseForm warn = new BaseForm();
            warn.setCommandListener(this);
            warn.addCommand(LogonScreen.buddyLimitOkCommand);
            warn.append((new StringBuffer()).append("The free version of the software allows you to have no more than ").append(maxFreeBuddies).append(" buddies in your").append(" buddy list!").toString());
            BaseForm.pushScreen(warn);
        }
        if(!Settings.getInstance().wizardShown && Settings.getInstance().anonymousMode)
        {
            Settings.getInstance().setWizardShown(true);
            RegistrationWizard.start(this.networks);
        } else
        {
            connectDomains(this.networks);
        }
    }

    private static void connectDomains(Vector networks)
    {
        RegService domainService = (RegService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.ForeignDomainService");
        domainService.connectDomains(networks);
    }

    public void onBuddyAdded(Buddy bud)
    {
        System.out.println("onSuccessfulAddBuddy");
    }

    public void onBuddyAddFailed()
    {
        System.out.println("onUnsuccessfulAddBuddy");
    }

    public void onBuddyRemoved(Buddy bud)
    {
        System.out.println("onSuccessfulDeleteBuddy");
    }

    public void onBuddyRemoveFailed()
    {
        System.out.println("onUnsuccessfulDeleteBuddy");
    }

    public void onAccountUpdated(Network net)
    {
    }

    public void onAccountsUpdated(Vector nets)
    {
    }

    public void onImportFailed(String network, String reason)
    {
    }

    public void onImportSucceeded(String network, int count)
    {
    }

    /**
     * In one product variant only the list's entry equal to a single fixed-name Network is kept,
     * leaving an empty Vector if there is none. Otherwise the whole list is kept. Either way the
     * registered-domain check follows.
     */
    public void onDomainListReceived(Vector networks)
    {
        if(UserAgent.skypeProductName.equals("J2ME_SKYPE"))
        {
            this.networks = new Vector();
            int index;
            if((index = networks.indexOf(new Network("skype"))) != -1)
            {
                Network skype = (Network)networks.elementAt(index);
                this.networks.addElement(skype);
            }
        } else
        {
            this.networks = networks;
        }
        RegService domainService = (RegService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.ForeignDomainService");
        domainService.checkRegisteredDomains(this.networks);
    }

    /**
     * Without a network list, login continues with an empty Vector straight to the buddy list
     * refresh, skipping the registered-domain check.
     */
    public void onDomainListFailed()
    {
        this.networks = new Vector();
        BuddyService buddyService = (BuddyService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.BuddyService");
        buddyService.refresh();
        WaitForm.appendText("Getting Buddy List...");
    }

    /**
     * For each registered network found in this.networks (indexOf uses equals), the entry's secure
     * flag is copied onto the stored network, and its prefix too when that flag is true. Entries
     * that match nothing are ignored before the buddy list refresh.
     */
    public void onRegisteredDomainsReceived(Vector regs)
    {
        int size = regs.size();
        for(int i = 0; i < size; i++)
        {
            Network reg = (Network)regs.elementAt(i);
            int index;
            if((index = this.networks.indexOf(reg)) >= 0)
            {
                Network net = (Network)this.networks.elementAt(index);
                if(net.secure = reg.secure)
                    net.prefix = reg.prefix;
            }
        }
        BuddyService buddyService = (BuddyService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.BuddyService");
        buddyService.refresh();
        WaitForm.appendText("Getting Buddy List...");
    }

    /**
     * A failed check still moves on to the buddy list, with the networks unchanged.
     */
    public void onRegisteredDomainsFailed()
    {
        BuddyService buddyService = (BuddyService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.BuddyService");
        buddyService.refresh();
        WaitForm.appendText("Getting Buddy List...");
    }

    public void onCallFailed()
    {
    }

    public void onIncomingCall(String network, String caller)
    {
    }

    public void onUnknownUser(String network, String user)
    {
    }

    /**
     * Ends the session like the other failure handlers but keeps the typed credentials and the
     * current screen.
     */
    public void onLoggedInElsewhere()
    {
        BaseForm.serviceManager.unregisterListener(this);
        BaseForm.serviceManager.disconnect();
        WaitForm.dismiss();
        BaseForm.showError("You were logged in from another location!");
        addCommands();
    }

    /**
     * One digest-driven generator for every call, so that the user id and the password made in
     * the same millisecond differ; nextInt(len) draws each character evenly.
     */
    private static Random rand = new SeededRandom();

    /**
     * Builds size characters, each drawn evenly from the 36 digits and lowercase letters. For
     * example, size 7 makes seven nextInt(36) draws, and size 0 gives an empty string.
     */
    private static String randomAlphanumeric(int size)
    {
        String s = new String();
        String s1 = new String("0123456789abcdefghijklmnopqrstuvwxyz");
        int len = s1.length();
        for(int i = 0; i < size; i++)
            s += String.valueOf(s1.charAt(rand.nextInt(len)));

        return s;
    }

    public void onLoggedOut()
    {
    }

    public void onLogoutFailed()
    {
    }

    /**
     * Starting from a generated 8-character id, attempts are made at 8, 9 and 10 characters before
     * the error is shown. A typed id of 10 or more characters gets no retry, and the password
     * never changes between attempts.
     */
    public void onRegistrationFailed(String reason, String domain)
    {
        // Registration failed: retry with a longer generated user id until it reaches 10 characters
        if(userName.length() < 10)
        {
            userName += randomAlphanumeric(1);
            registerAccount();
        } else
        {
            BaseForm.showError((reason != null) ? reason : "Cannot register account!");
            WaitForm.dismiss();
        }
    }

    /**
     * Turns on auto-login so that later starts log in directly instead of registering. It then
     * logs in with the credentials the server returned and saves them.
     */
    public void onRegistered(boolean signup, String domain, String username, String password)
    {
        if(this.pendingStatusUpdate)
            return;
        Settings.getInstance().setAutoLogin(true);
        AuthenticationService service = (AuthenticationService)BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.AuthenticationService");
        service.login(username, password, BaseForm.getMidlet().getAppProperty("Auth-Type"));
        WaitForm.appendText("Logging in...");
        Settings.getInstance().updateCredentials(username, password);
    }

    /**
     * Used by the connect thread to put Cancel on the wait form.
     */
    public static Command getCancelCommand()
    {
        return LogonScreen.cancelCommand;
    }

    /**
     * Static entry the connect thread uses to start registerAccount on the screen.
     */
    public static void startRegistration(LogonScreen screen)
    {
        screen.registerAccount();
    }

}
