/*
 * Drives one phone through the IM Networks screen against a local test server. It registers a
 * skype account after an empty user name is refused, disconnects and reconnects it, imports its
 * buddy list twice (the second time into a named group), and then removes the account. Each step
 * presses a command and then waits for the expected screen text, so the steps run strictly in
 * order. The closing buddy list check depends on the second import having created the group Pals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job 11: IM Networks registers a foreign account, connects and disconnects it, imports its
 * buddy list and removes it.
 */
public class NetworksTest
{
    /**
     * Polls until the first item of the shown Form is an ImageItem whose image is the same object
     * as Icons.getIcon(6, state), since the check uses == rather than equals.
     */
    static void icon(Emulator phone, int state) throws Exception
    {
        phone.waitFor("icon state " + state, d -> ((ImageItem) ((Form) d).get(0)).getImage() == Icons.getIcon(6, state));
    }

    @Test
    public void aForeignAccountIsRegisteredConnectedImportedAndRemoved() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        Emulator phone = Emulator.start(port, "Anonymous-Mode: no");
        phone.login("ann", "pw");

        phone.command("IM Networks");
        phone.see("IM Networks\nskype\n skype\n");
        phone.itemCommand("skype", "Edit Account");
        phone.see("User Name:=");
        phone.command("OK");
        // OK with an empty User Name is refused with an alert, which has to be dismissed before
        // the fields can be filled in.
        phone.see("Username cannot be empty");
        phone.dismiss();
        phone.set("User Name:", "anna.sky");
        phone.set("Password:", "annapass");
        phone.command("OK");
        phone.see("SKYPE Registration Opearation Successful!");
        phone.dismiss();
        phone.see("IM Networks\nskype\n skype (anna.sky)\n");
        // After registration the icon is expected at state 4; Disconnect then moves it to 3 and
        // Connect brings it back to 4.
        icon(phone, 4);

        phone.itemCommand("skype", "Disconnect");
        icon(phone, 3);
        phone.itemCommand("skype", "Connect");
        icon(phone, 4);

        phone.itemCommand("skype", "Import Buddy List");
        phone.see("Import Buddy list from skype\n [x] Keep skype groups [ ] Import in a group...\n");
        phone.command("Import");
        phone.see("Import Buddylist from skype succeeded!\n2 buddies imported!");
        phone.dismiss();

        phone.itemCommand("skype", "Import Buddy List");
        phone.see("Import Buddy list from skype");
        // Index 1 of the unlabelled choice group is Import in a group, which adds a group name
        // field prefilled with the network name.
        phone.choose("", 1);
        phone.see("Enter group name: =skype");
        assertEquals("a group name takes letters", TextField.ANY, ((TextField) ((Form) phone.current()).get(1)).getConstraints());
        // Clearing the prefilled name first checks the empty-name alert; only then is the real
        // group name Pals entered.
        phone.set("Enter group name: ", "");
        phone.command("Import");
        phone.see("Group name could not be empty!");
        phone.dismiss();
        phone.set("Enter group name: ", "Pals");
        phone.command("Import");
        phone.see("Import Buddylist from skype succeeded!\n2 buddies imported!");
        phone.dismiss();

        phone.itemCommand("skype", "Remove Account");
        phone.see("SKYPE Account Removed Successfully!");
        phone.dismiss();
        phone.see("IM Networks\nskype\n skype\n");
        // Once the account is removed, the network's icon is expected at state 5.
        icon(phone, 5);

        phone.command("Back");
        // The group created by the second import is listed on the buddy list with both imported
        // buddies.
        phone.see("Pals(2/2)\nBob Baker\nCarol\n");
    }
}
