/*
 * Collects a new buddy's id, nickname, group and network, and hands the buddy to BuddyService when
 * Add is chosen. The constructor fills the group field and network popup from the model, the
 * networks Vector and an optional selected buddy. commandAction reads the fields back, builds the
 * id and then takes the form off the screen stack. The popup's fixed first entry shifts every
 * network by one, and both methods depend on that offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the id, nickname, group and network of a new buddy and adds it through BuddyService.
 * A buddy of another network gets the id "network/id".
 */
public final class AddBuddyForm extends BaseForm
{
    private static Command addCommand = new Command("Add", Command.OK, 1);

    private Vector networks;
    private TextField idField = new TextField("ID:", "", 100, TextField.ANY);
    private TextField nicknameField = new TextField("Nickname:", "", 100, TextField.ANY);
    private TextField groupField;
    private ChoiceGroup networkChoice = new ChoiceGroup("Network:", ChoiceGroup.POPUP);

    public AddBuddyForm(SortedItemModel model, Vector networks)
    {
        this(model, networks, null);
    }

    /**
     * The group and network of the selected buddy are preselected; without one, the first group.
     */
    public AddBuddyForm(SortedItemModel model, Vector networks, Buddy selected)
    {
        super("Add buddy");
        this.networks = networks;

        String group = "Buddies";
        if (selected != null) {
            group = selected.group;
        } else if (model.entries.size() > 0) {
            // With no selected buddy, the first element of model.entries is cast to Buddy2, so
            // that element must be a group row.
            group = ((Buddy2) model.entries.elementAt(0)).name;
        }
        groupField = new TextField("Group:", group, 100, TextField.ANY);

        // Fixed entry at popup index 0; network i of the Vector lands at index i + 1, which
        // commandAction undoes with index - 1.
        networkChoice.append("Webmessenger", null);
        for (int i = 0; i < networks.size(); i++) {
            String name = ((Network) networks.elementAt(i)).name;
            networkChoice.append(name, null);
            // Names are compared ignoring case; with no match the popup stays on its first entry.
            if ((selected != null) && selected.network().toLowerCase().equals(name.toLowerCase())) {
                networkChoice.setSelectedIndex(i + 1, true);
            }
        }

        append(idField);
        append(nicknameField);
        append(groupField);
        append(networkChoice);

        addCommand(addCommand);
        addCommands();
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (!addCommand.equals(c)) {
            super.commandAction(c, d);
            return;
        }

        String id = idField.getString().trim();
        String group = groupField.getString().trim();
        // Both values are checked after trimming, so an all-space entry counts as empty and the
        // form stays open.
        if ((id.length() == 0) || (group.length() == 0)) {
            showError("ID and group cannot be empty!");
            return;
        }

        int index = networkChoice.getSelectedIndex();
        if (index > 0) {
            // For example, network "ICQ" and id "123" give "icq/123".
            id = ((Network) networks.elementAt(index - 1)).name.toLowerCase() + "/" + id;
        }
        String nickname = nicknameField.getString().trim();

        BuddyService buddyService = (BuddyService) serviceManager.getService("com.wm.wim.j2me.io.service.BuddyService");
        // An empty nickname is passed as null.
        buddyService.addBuddy(new Buddy(id, (nickname.length() > 0) ? nickname : null, group));
        goBack();
    }
}
