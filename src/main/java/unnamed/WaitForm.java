/*
 * Keeps at most one Please Wait screen on the stack through the static instance. show pushes a new
 * form only when none is active and reports whether it did. dismiss removes the form and clears
 * the reference. appendText adds lines below the initial status text.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class WaitForm extends Form {

    private static StringItem statusItem;
    public static WaitForm instance;

    private WaitForm(String string) {
        super("Please Wait");

        statusItem = new StringItem("", string);
        append(statusItem);
    }

    /**
     * A second call while a form is shown returns false and ignores the new header text.
     */
    public static boolean show(String header) {
        boolean result = false;

        if (instance == null) {
            instance = new WaitForm(header);
            BaseForm.pushScreen(instance);

            result = true;
        }

        return result;
    }

    public static void dismiss() {
        if (instance != null) {
            BaseForm.removeScreen(instance);
            instance = null;
        }
    }

    public static void appendText(String msg) {
        // statusItem is assigned only in the constructor and survives dismiss, so this requires
        // show to have run once, and it may edit a form that is no longer displayed.
        statusItem.setText(statusItem.getText() + "\n" + msg);
    }

}
