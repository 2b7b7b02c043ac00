package unnamed;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Job 16: Server Settings and Preferences are kept in RMS and used after a restart.
 */
public class ServerSettingsTest
{
    @Test
    public void savedServerAndUserAreUsedAfterARestart() throws Exception
    {
        int port = Emulator.startServer();
        Emulator.createAccount(port, "ann", "pw");
        List<String> home = Arrays.asList("-Duser.home=" + Files.createTempDirectory("home"));

        Remote phone = Remote.start(home, port, "Anonymous-Mode: no", "--rms file", "--quit");
        phone.see("USERNAME");
        phone.command("Server Settings");
        phone.see("Host:=127.0.0.1\nPort:=" + port + "\n");
        phone.set("Port:", "1");
        phone.command("Save");
        phone.enter("ann", "pw");
        phone.see("Communication Error\n probably wrong server");
        phone.dismiss();
        phone.command("Server Settings");
        phone.see("Port:=1\n");
        phone.set("Port:", String.valueOf(port));
        phone.command("Save");
        phone.login("ann", "pw");
        phone.command("Exit");
        phone.waitForExit();

        restart(home, "USERNAME=ann\nPASSWORD=pw\n", " [ ] None [ ] User [x] User & Password", 1);
        restart(home, "USERNAME=ann\nPASSWORD=\n", " [ ] None [x] User [ ] User & Password", 0);
        restart(home, "USERNAME=\nPASSWORD=\n", " [x] None [ ] User [ ] User & Password", 2);
    }

    /**
     * Starts the phone again, with a descriptor whose port is wrong, so that only the saved one
     * reaches the server; checks the fields and Preferences, saves another choice and exits.
     */
    static void restart(List<String> home, String fields, String saved, int choice) throws Exception
    {
        Remote phone = Remote.start(home, 1, "Anonymous-Mode: no", "--rms file", "--quit");
        phone.see("Logon screen\n" + fields);
        phone.command("Preferences");
        phone.see("Save: " + saved);
        phone.choose("Save: ", choice);
        phone.command("Save & Close");
        phone.login("ann", "pw");
        phone.command("Exit");
        phone.waitForExit();
    }
}
