/*
 * Drives one emulated phone against a freshly started server through the first anonymous login,
 * checking the screen text after each command. It fills the skype account step, then starts the
 * registration wizard for three networks and steps through it with Next, Skip and Previous.
 */
package unnamed;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 12: the network wizard of the first anonymous login, and its steps through several networks.
 */
public class WizardTest
{
    @Test
    public void theFirstAnonymousLoginRegistersAndImportsTheNetworkAccount() throws Exception
    {
        int port = Emulator.startServer();
        Emulator phone = Emulator.start(port);
        phone.see("Do you have an existing Webmessenger account?");
        phone.command("No");

        phone.see("Account info for skype\nUser Name:=\nPassword:=\n [ ] Do not import buddy list [ ] Keep skype groups [x] Import in a group...\n=skype\n");
        phone.command("Finish");
        // Finish with an empty user name gives this error. The test dismisses it before filling
        // the form.
        phone.see("Incorrect user name. Please type it again or choose skip.");
        phone.dismiss();
        phone.set("User Name:", "anna.sky");
        phone.set("Password:", "annapass");
        phone.command("Finish");
        phone.see("Import Buddylist from skype succeeded!\n1 buddies imported!");
        phone.dismiss();
        // The buddy list now shows the skype group with the one imported buddy.
        phone.see("skype(1/1)\nDave D.\n");

        Vector networks = new Vector();
        networks.addElement(new Network("icq"));
        networks.addElement(new Network("msn"));
        networks.addElement(new Network("aim"));
        // The wizard runs on the phone's event thread. Its first step offers Next and its last
        // offers Finish.
        phone.onEventThread(() -> RegistrationWizard.start(networks));
        phone.see("Account info for icq", "[Next]");
        phone.command("Next");
        phone.see("Incorrect user name. Please type it again or choose skip.");
        phone.dismiss();
        phone.command("Skip");
        phone.see("Account info for msn", "[Previous]");
        // The test goes back from msn to icq and fills that step before moving forward again.
        phone.command("Previous");
        phone.see("Account info for icq");
        phone.set("User Name:", "123456789");
        phone.set("Password:", "icqpass");
        phone.choose("", 0);
        phone.command("Next");
        phone.see("Account info for msn");
        phone.command("Next");
        phone.see("Incorrect user name. Please type it again or choose skip.");
        phone.dismiss();
        phone.command("Skip");
        phone.see("Account info for aim", "[Finish]");
        // Closing on the last step leaves the buddy list as it was after the skype import.
        phone.command("Close");
        phone.see("skype(1/1)\nDave D.\n");
    }
}
