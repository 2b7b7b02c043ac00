package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the forms, and the application state they share: the screen stack, whose top is the
 * screen shown, the login values and the service manager.
 */
public class BaseForm extends Form implements CommandListener
{
    /**
     * Set while the MIDlet is paused.
     */
    public static boolean paused;

    /**
     * Set while the MIDlet is minimized.
     */
    public static boolean minimized;

    /**
     * Set when a pause came while connected; a connection lost then is not resumed.
     */
    public static boolean pausedConnection;

    /**
     * The status chosen at login, also the buddy list title.
     */
    public static String loginStatus = "";

    /**
     * The user name of the login.
     */
    public static String userName = "";

    /**
     * The password of the login.
     */
    public static String password = "";

    public static ServiceManager serviceManager;

    public static LogonScreen logonScreen;

    /**
     * The own profile fields.
     */
    public static Vector profileFields;

    public static Vector screenStack;

    private static MIDlet midlet;

    private static Command backCommand = new Command("Back", Command.BACK, 1);

    public BaseForm()
    {
        this("");
    }

    public BaseForm(String title)
    {
        super(title);
    }

    public static void initScreenStack()
    {
        screenStack = new Vector();
    }

    public static void setMidlet(MIDlet m)
    {
        midlet = m;
    }

    public static MIDlet getMidlet()
    {
        return midlet;
    }

    public static Display getDisplay()
    {
        return Display.getDisplay(midlet);
    }

    public static synchronized void pushScreen(Screen screen)
    {
        screenStack.addElement(screen);
        getDisplay().setCurrent(screen);
    }

    /**
     * Takes the screen off the stack and stops its service callbacks. When it was on top, the
     * screen below is shown.
     */
    public static synchronized void removeScreen(Screen screen)
    {
        boolean top = (screen == peekScreen());

        screenStack.removeElement(screen);
        if ((serviceManager != null) && (screen instanceof MessageListener)) {
            serviceManager.unregisterListener((MessageListener) screen);
        }
        if (top && (screenStack.size() > 0)) {
            getDisplay().setCurrent(peekScreen());
        }
    }

    /**
     * The screen on top, or null for an empty stack.
     */
    public static synchronized Screen peekScreen()
    {
        return (screenStack.size() > 0) ? (Screen) screenStack.lastElement() : null;
    }

    /**
     * Shows the alert over the screen on top until the user dismisses it.
     */
    public static void showAlert(String title, String text)
    {
        show(new Alert(title, text, null, AlertType.INFO));
    }

    public static void showError(String text)
    {
        show(new Alert("Error", text, null, AlertType.ERROR));
    }

    /**
     * Shows the alert after the screen changes already asked for, which the display makes in turn.
     */
    private static void show(final Alert alert)
    {
        alert.setTimeout(Alert.FOREVER);
        getDisplay().callSerially(new Runnable() {
            public void run()
            {
                getDisplay().setCurrent(alert, peekScreen());
            }
        });
    }

    public static void exitApp()
    {
        logout();
        midlet.notifyDestroyed();
    }

    public static void onPause()
    {
        pausedConnection = (serviceManager != null) && serviceManager.connected;
    }

    /**
     * Shows the screen on top again after a pause or a minimize.
     */
    public static void resumeFromPause()
    {
        getDisplay().setCurrent(peekScreen());
    }

    /**
     * Closes the connection to the server.
     */
    public static void logout()
    {
        if (serviceManager != null) {
            serviceManager.disconnect();
        }
    }

    /**
     * Adds the Back command, which takes the form off the screen stack.
     */
    public void addCommands()
    {
        addCommand(backCommand);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (backCommand.equals(c)) {
            removeScreen((Screen) d);
        }
    }

    public final void goBack()
    {
        removeScreen(this);
    }

    public void logError(String error)
    {
        showError(error);
    }

    /**
     * An expired session; the buddy list screen handles it.
     */
    public void onSessionExpired()
    {
    }
}
