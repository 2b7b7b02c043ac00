package unnamed;

/**
 * Test helper: what a test does with a phone, in this JVM (Emulator) or in another (Remote).
 */
interface Phone
{
    void command(String label) throws Exception;

    void set(String label, String value) throws Exception;

    void select(String rowText) throws Exception;

    void highlight(String rowText) throws Exception;

    void choose(String label, int index) throws Exception;

    void dismiss() throws Exception;

    /**
     * Waits until the screen shown contains all the texts, and returns the screen's text.
     */
    String see(String... texts) throws Exception;

    /**
     * Fills the logon screen's fields and presses Login.
     */
    default void enter(String user, String password) throws Exception
    {
        see("USERNAME");
        set("USERNAME", user);
        set("PASSWORD", password);
        command("Login");
    }

    /**
     * Logs in from the logon screen's fields; returns the buddy list's text once the requests
     * that follow the login are answered.
     */
    default String login(String user, String password) throws Exception
    {
        enter(user, password);
        String list = see("[Logout]");
        Emulator.settle();
        return list;
    }

    /**
     * Answers the start's existing-account question with No and closes the network wizard that
     * follows; returns the buddy list's text.
     */
    default String newAnonymousAccount() throws Exception
    {
        see("Do you have an existing Webmessenger account?");
        command("No");
        see("Account info for skype");
        command("Close");
        String list = see("[Logout]");
        Emulator.settle();
        return list;
    }
}
