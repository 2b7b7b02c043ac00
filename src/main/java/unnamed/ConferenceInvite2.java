/*
 * Builds a conference call from a starting contact and a contact model, then hands the chosen
 * buddies to the RegService stored under the ForeignDomainService key. showInvite seeds
 * selectedBuddies with the starting contact when it is a Buddy whose network() matches the checked
 * name. It also collects every networkType 6 buddy from the model into candidateBuddies, sorted by
 * label. With a seed, a form first asks whether to add participants; without one, or after OK, a
 * multiple-choice list of candidates is shown. commandAction reads the checked boxes back by index
 * and requires 1 to 3 buddies. sendInvite uses the first buddy's network for the call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ConferenceInvite2 implements CommandListener {

    private static Command okCommand = new Command("OK", Command.OK, 1);
    private static Command noCommand = new Command("No", Command.CANCEL, 1);
    private static Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    private static Command callCommand = new Command("Call", Command.OK, 1);

    private Vector selectedBuddies;
    private Vector candidateBuddies;

    public final void showInvite(Rankable rankable, SortedItemModel itemModel) {
        if (rankable == null)
            return;

        this.selectedBuddies = new Vector();

        if ((rankable instanceof Buddy) && 
            (((Buddy) rankable).network().equals("SKYPE")))
            this.selectedBuddies.addElement(rankable);

        collectBuddies(itemModel);

        // On this form, No sends the invite with only the seeded buddy, OK opens the selection
        // list, and Cancel just goes back.
        if (this.selectedBuddies.size() > 0) {
            BaseForm screen = new BaseForm();

            screen.setCommandListener(this);

            screen.addCommand(okCommand);
            screen.addCommand(noCommand);
            screen.addCommand(cancelCommand);

            screen.append("Do you want to add other participants to this conference? You are allowed to select no more than 3 buddies.");

            BaseForm.pushScreen(screen);
        } else
            showBuddySelection();
    }

    private void showBuddySelection() {
        BaseForm screen = new BaseForm("Select Buddies");

        screen.setCommandListener(this);

        screen.addCommand(cancelCommand);
        screen.addCommand(callCommand);

        ChoiceGroup group = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

        int i = 0; 
        int size = this.candidateBuddies.size();

        // The pre-check applies only when exactly one buddy was seeded. The flag drops after the
        // first match, so at most one box is checked, and none is checked if the seed is not among
        // the networkType 6 candidates.
        boolean markFirst = (this.selectedBuddies.size() == 1);

        while (i < size) {
            Buddy buddy = (Buddy) this.candidateBuddies.elementAt(i);
            Image icon;

            if (buddy.isPhoneNumber())
                icon = Icons.getSkypeOutIcon();
            else
                icon = Icons.getIcon(buddy.networkType, buddy.statusCode, buddy.hasUnread());

            // Items are appended in candidateBuddies order, so choice index i maps to
            // candidateBuddies element i when commandAction reads the flags.
            group.append(buddy.getLabel(), icon);

            if ((markFirst) && (buddy.equals(this.selectedBuddies.elementAt(0)))) {
                group.setSelectedIndex(i, true);
                markFirst = false;
            }

            ++i;
        }

        screen.append(group);

        BaseForm.pushScreen(screen);
    }

    private void collectBuddies(SortedItemModel model) {
        this.candidateBuddies = new Vector();

        // Keeps only buddies with networkType 6, sorted by label through binary insertion.
        for (int i = model.getBuddyCount() - 1; i >= 0; --i) {
            Buddy buddy = model.buddyAt(i);

            if (buddy.networkType == 6) {
                int index = findInsertIndex(this.candidateBuddies, buddy);
                this.candidateBuddies.insertElementAt(buddy, index);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (cancelCommand.equals(command)) {
            ((BaseForm) displayable).goBack();

            return;
        }

        if (okCommand.equals(command)) {
            ((BaseForm) displayable).goBack();
            showBuddySelection();

            return;
        }

        if (noCommand.equals(command)) {
            ((BaseForm) displayable).goBack();
            sendInvite();

            return;
        }

        if (callCommand.equals(command)) {
            // Cleared before the checks, so after either alert the list is rebuilt from the
            // checkboxes on the next Call press.
            this.selectedBuddies.removeAllElements();

            // The ChoiceGroup is the only item showBuddySelection appends, so it sits at index 0.
            ChoiceGroup group = (ChoiceGroup) ((BaseForm) displayable).get(0);

            boolean[] selectedFlags = new boolean[group.size()];
            int selectedCount = group.getSelectedFlags(selectedFlags);

            // For example, 4 checked boxes raise the alert and leave the form open, while 3 pass.
            if (selectedCount > 3) {
                BaseForm.showAlert("Alert!", "Too much selected buddies! You are allowed to select no more than 3 buddies.");

                return;
            }

            for (int i = 0, size = group.size(); i < size; ++i) {
                if (selectedFlags[i])
                    this.selectedBuddies.addElement(this.candidateBuddies.elementAt(i));
            }

            if (this.selectedBuddies.size() == 0) {
                BaseForm.showAlert("Alert!", "You should select at least 1 buddy!");

                return;
            }

            // remove selection form
            ((BaseForm) displayable).goBack();
            sendInvite();

            return;
        }
    }

    private void sendInvite() {
        // Looked up by key; getService throws IllegalArgumentException if nothing is registered
        // under it.
        RegService registration = (RegService) BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.ForeignDomainService");

        // The call network comes from the first selected buddy only; without a seed, that is the
        // first checked candidate in label order.
        registration.call(((Buddy) this.selectedBuddies.elementAt(0)).network(), this.selectedBuddies);
    }

    /**
     * Binary search over labels using String.compareTo; an equal label returns its index, so the
     * new buddy goes in front of it. Example: with Ann and Cid in the list, Bob first gets mid 1
     * (Cid is greater, so j=1), then mid 0 (Ann is less, so i=1), and lands at 1.
     */
    private static int findInsertIndex(Vector container, Buddy buddy) {
        int i = 0;
        int j = container.size();
        int k = 0;

        while (i < j) {
            int l = i + (j - i) / 2;

            if (((Buddy) container.elementAt(l)).getLabel().compareTo(buddy.getLabel()) < 0)
                i = l + 1;
            else if (((Buddy) container.elementAt(l)).getLabel().compareTo(buddy.getLabel()) > 0)
                j = l;
            else
                return l;
        }

        return i;
    }

}
