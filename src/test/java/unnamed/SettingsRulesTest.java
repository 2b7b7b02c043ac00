/*
 * Checks the settings and activation rules in this JVM after start() boots the MIDlet with port
 * 4321 and version 3.4.7, which later assertions depend on. Settings are saved, the singleton is
 * cleared by reflection so that getInstance reloads them from RMS, and then getServerUrl's
 * fallback to the descriptor address is probed. ExpirationManager's day count is driven by
 * overwriting its private firstRun time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules settings and activation rest on: the settings' round trip through RMS, the server
 * address, the user agent built from the MIDlet version, and the trial's day count and keys.
 */
public class SettingsRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start(4321, "MIDlet-Version: 3.4.7", "Anonymous-Mode: no");
    }

    /**
     * Sets a private field by reflection; a null target sets a static field.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void settingsComeBackFromRms() throws Exception
    {
        Settings settings = Settings.getInstance();
        settings.serverHost = "example.test";
        settings.serverPort = 5222;
        settings.userName = "ann";
        settings.savePassword = false;
        settings.wizardShown = true;
        settings.conferenceNumber = "5550100";
        settings.saveSettings();
        settings.saveConferenceSettings();

        set(Settings.class, null, "instance", null);
        Settings loaded = Settings.getInstance();
        assertEquals("example.test:5222 ann false true 5550100", loaded.getServerUrl() + " " + loaded.userName + " "
            + loaded.savePassword + " " + loaded.wizardShown + " " + loaded.conferenceNumber);

        loaded.serverPort = 65535;
        assertEquals("127.0.0.1:4321", loaded.getServerUrl());
        loaded.serverHost = "";
        assertEquals("127.0.0.1:4321", loaded.getServerUrl());
        assertEquals(4321, loaded.serverPort);
    }

    @Test
    public void theUserAgentCarriesTheMidletVersion()
    {
        String agent = UserAgent.buildUserAgent();
        // The version 3.4.7 is split at its dots into ver-major, ver-minor and ver-build.
        assertTrue(agent, agent.contains("<client product-name=\"J2ME_2\" brand=\"ExampleBrand\" type=\"client\" platform=\"J2ME\""
            + " ver-major=\"3\" ver-minor=\"4\" ver-build=\"7\"/>"));
    }

    @Test
    public void theTrialCountsDownAndUnissuedKeysAreRefused() throws Exception
    {
        ExpirationManager manager = ExpirationManager.getInstance();
        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        // A fresh manager reports 30 days. A firstRun ten days and a second ago leaves 20, so
        // partial days are dropped; 31 days ago gives 0 rather than a negative number; a firstRun
        // in the future gives -1.
        assertEquals(30, manager.getDaysRemaining());
        set(ExpirationManager.class, manager, "firstRun", now - 10 * day - 1000);
        assertEquals(20, manager.getDaysRemaining());
        set(ExpirationManager.class, manager, "firstRun", now - 31 * day);
        assertEquals(0, manager.getDaysRemaining());
        set(ExpirationManager.class, manager, "firstRun", now + day);
        assertEquals(-1, manager.getDaysRemaining());

        // None of these keys verifies, and after they are refused codeSetActive stays false.
        for (int key : new int[] { 0, 12345, 99999 }) {
            assertFalse(manager.verifyCode(key));
        }
        assertFalse(manager.codeSetActive);
    }
}
