/*
 * Drives a linear sequence of forms. index names the form on top of the screen stack, and Next,
 * Skip and Previous each remove that form before pushing its neighbour, so only one wizard form is
 * shown at a time. Next and Finish move on only when the current form's validate returns true,
 * while Skip marks the form and moves on without validating. Finish, or Skip on the last form,
 * hands over to registerAll. Close stops listening at once and removes the top screen without
 * registering anything. onAccountUpdated may also start a buddy-list import for an enabled
 * network, according to the form's import choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Walks the user through one AccountInfoForm per network, then registers the ready ones, staying a
 * listener until no form is left: the others are dropped at once, the ready ones by a server
 * callback.
 */
public final class RegistrationWizard implements ContactListener, 
                                                 BuddyListListener, 
                                                 CommandListener {

    private static Command nextCommand = new Command("Next", Command.SCREEN, 1);
    private static Command skipCommand = new Command("Skip", Command.SCREEN, 2);
    private static Command previousCommand = new Command("Previous", Command.SCREEN, 3);
    private static Command finishCommand = new Command("Finish", Command.SCREEN, 1);
    private static Command closeCommand = new Command("Close", Command.CANCEL, 5);

    private Vector screens;
    private int index;

    public static void start(Vector networks) {
        new RegistrationWizard(networks);
    }

    private RegistrationWizard(Vector networks) {
        // Registers the wizard as a listener on every service before any form is built, so
        // callbacks from all services reach it.
        BaseForm.serviceManager.notifyListeners(this);

        this.screens = new Vector();

        int i = 0; 
        int screensCount = networks.size();

        while (i < screensCount) {
            AccountInfoForm screen = new AccountInfoForm((Network) networks.elementAt(i));

            screen.addCommand(closeCommand);

            // Command layout: Previous on all forms but the first, Finish instead of Next on the
            // last, and Close and Skip on every form. A single form gets only Close, Finish and
            // Skip.
            if (i != 0)
                screen.addCommand(previousCommand);

            if (i != (screensCount - 1))
                screen.addCommand(nextCommand);
            else
                screen.addCommand(finishCommand);

            screen.addCommand(skipCommand);
            screen.setCommandListener(this);
            this.screens.addElement(screen);

            ++i;
        }

        // With no networks nothing is pushed.
        if (screensCount > 0)
            BaseForm.pushScreen((AccountInfoForm) this.screens.elementAt(0));
        // With an empty networks vector, this drops the listener registration right away.
        unregisterIfEmpty();
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command.equals(closeCommand)) {
            BaseForm.serviceManager.unregisterListener(this);
            // Removes whatever screen is on top, which is the current form while the wizard is in
            // front; no registration is sent.
            BaseForm.removeScreen(BaseForm.peekScreen());

            return;
        }

        if (command.equals(finishCommand)) {
            AccountInfoForm curr = (AccountInfoForm) this.screens.elementAt(this.index);
            
            // An invalid form stays on screen and index is unchanged, so the user can correct it
            // and press again.
            if (curr.validate()) {
                BaseForm.removeScreen((AccountInfoForm) this.screens.elementAt(this.index));
                registerAll();
            }

            return;
        }

        if (command.equals(nextCommand)) {
            AccountInfoForm curr = (AccountInfoForm) this.screens.elementAt(this.index);

            if (curr.validate()) {
                BaseForm.removeScreen((AccountInfoForm) this.screens.elementAt(this.index));
                ++this.index;
                BaseForm.pushScreen((AccountInfoForm) this.screens.elementAt(this.index));
            }

            return;
        }

        if (command.equals(skipCommand)) {
            AccountInfoForm curr = (AccountInfoForm) this.screens.elementAt(this.index);
            // Unlike Next, Skip does not call validate; once index passes the last form, the
            // wizard moves on to registerAll.
            curr.skip = true;
            BaseForm.removeScreen((AccountInfoForm) this.screens.elementAt(this.index));
            ++this.index;

            if (this.index >= this.screens.size())
                this.registerAll();
            else
                BaseForm.pushScreen((AccountInfoForm) this.screens.elementAt(this.index));

            return;
        }

        if (command.equals(previousCommand)) {
            // Guards the first form, which has no Previous command in any case.
            if (this.index <= 0)
                return;

            BaseForm.removeScreen((AccountInfoForm) this.screens.elementAt(this.index));
            --this.index;
            BaseForm.pushScreen((AccountInfoForm) this.screens.elementAt(this.index));

            return;
        }
    }

    /**
     * Sends a registration for each ready form and drops the rest; kept forms are removed later by
     * onRegistrationFailed or onAccountUpdated.
     */
    private void registerAll() {
        int len = this.screens.size();

        System.out.println("regGWs - " + len);

        for (int i = 0; i < len; ++i) {
            AccountInfoForm curr = (AccountInfoForm) this.screens.elementAt(i);

            System.out.println("regGWs - " + i + " : " + curr.network.name);

            if (curr.isReady()) {
                Network n = curr.network;

                System.out.println("Registering - " + n.name);

                // Looked up for each ready form; getService throws IllegalArgumentException if the
                // key is missing.
                RegistrationService service = (RegistrationService) BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.RegistrationService");

                service.register(curr.getUserName(), curr.getPassword(), n.name);
            } else {
                System.out.println("regGWs Removing - " + curr.network.name);
 
                // self-removing
                this.screens.removeElementAt(i);
                // --i revisits the slot that the next form shifted into, and --len keeps the bound
                // in step. With forms A, B and C and only B not ready, B is removed at i=1 and C
                // is then checked at 1.
                --i;
                --len;
            }
        }

        // Unregisters here only when every form was dropped as not ready.
        unregisterIfEmpty();
    }

    private void unregisterIfEmpty() {
        if ((this.screens == null) || (this.screens.size() == 0)) {
            BaseForm.serviceManager.unregisterListener(this);
        }
    }

    /**
     * Drops the form whose network name equals domain exactly, searching from the end and removing
     * at most one.
     */
    public final void onRegistrationFailed(String reason, String domain) {
        if (this.screens == null) {
            return;
        }

        for (int i = this.screens.size() - 1; i >= 0; --i) {
            AccountInfoForm gw = (AccountInfoForm) this.screens.elementAt(i);

            if (gw.network.name.equals(domain)) {
                this.screens.removeElementAt(i);

                break;
            }
        }

        unregisterIfEmpty();
    }

    /**
     * Does nothing, because in this class a form leaves the list only through onRegistrationFailed
     * or onAccountUpdated.
     */
    public final void onRegistered(boolean signup, String domain, String username, String password) {}

    /**
     * Acts only on a network that still has a form here; an unknown name changes nothing and skips
     * unregisterIfEmpty.
     */
    public final void onAccountUpdated(Network n0) {
        int i0 = -1;

        for (int i = this.screens.size() - 1; i >= 0; --i) {
            AccountInfoForm gw = (AccountInfoForm) this.screens.elementAt(i);

            // Names match ignoring case, unlike onRegistrationFailed.
            if (gw.network.name.toLowerCase().equals(n0.name.toLowerCase())) {
                i0 = i;

                break;
            }
        }

        if (i0 != -1) {
            AccountInfoForm gw = (AccountInfoForm) this.screens.elementAt(i0);
            // The form is removed whether or not the network is enabled; gw keeps the object so
            // its import choice can still be read.
            this.screens.removeElementAt(i0);

            if (n0.enabled) {
                String groupName = null;
                // -1 and a null group are the defaults passed on when the settings and product
                // check below does not hold.
                int maxCount = -1;

                if ((Settings.initialized) && (UserAgent.skypeProductName.equals("J2ME_SKYPE"))) {
                    if (6 ==  n0.type) {
                        maxCount = LogonScreen.maxFreeBuddies;
                        groupName = "Webmessenger";
                    }
                }

                RegService foreignService = (RegService) BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.ForeignDomainService");

                // Choice 1 imports with no group name from the form and choice 2 with
                // gw.getGroupName(); any other value imports nothing.
                switch (gw.getImportChoice()) {
                    case 1: {
                        foreignService.importBuddyList(n0.name, groupName, null, true, maxCount);

                        break;
                    }

                    case 2: {
                        foreignService.importBuddyList(n0.name, groupName, gw.getGroupName(), true, maxCount);

                        break;
                    }
                }
            }

            unregisterIfEmpty();
        }
    }

    /**
     * The remaining callbacks are required by the listener interfaces and do nothing in the
     * wizard.
     */
    public final void logError(String text) {}

    public final void onAccountsUpdated(Vector accounts) {}

    public final void onIncomingCall(String network, String caller) {}

    public final void onUnknownUser(String network, String user) {}

    public final void onImportFailed(String network, String reason) {}

    public final void onImportSucceeded(String network, int count) {}

    public final void onDomainListReceived(Vector networks) {}

    public final void onRegisteredDomainsReceived(Vector networks) {}

    public final void onSessionExpired() {}

    public final void onDomainListFailed() {}

    public final void onRegisteredDomainsFailed() {}

    public final void onCallFailed() {}

}
