package unnamed;

import org.junit.Test;

/**
 * Job 10: Account Info shows the own account and profile; saving a new name and password turns
 * the anonymous account into a named one, which logs in again and next time.
 */
public class AccountInfoTest
{
    @Test
    public void savingANameMakesTheAnonymousAccountANamedOne() throws Exception
    {
        int port = Emulator.startServer();
        Emulator phone = Emulator.start(port);
        phone.newAnonymousAccount();

        phone.waitFor("the own online-status", d -> BaseForm.profileFields != null && !BaseForm.profileFields.isEmpty());
        phone.command("Account Info");
        phone.see("Account Info\nUser Name:=" + BaseForm.userName + "\nPassword:=" + BaseForm.password + "\nonline-status:online\n");
        phone.set("User Name:", "newname");
        phone.set("Password:", "newpw");
        phone.command("Save");
        phone.waitFor("the login as newname", d -> String.join("\n", Emulator.serverLog).contains("user-id=newname"));
        phone.see("[Logout]", "[Account Info]");

        phone.command("Logout");
        phone.see("Logon screen\nUSERNAME=newname\nPASSWORD=newpw\n");
        phone.login("newname", "newpw");
    }
}
