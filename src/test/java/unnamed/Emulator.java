package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: the stand-in server started as the README starts it, and the MIDlet run by
 * MicroEmulator's headless host in this JVM (its classes from the test classpath, its descriptor
 * target/imclient.jad pointed at the stand-in), with the reading and driving of its screens.
 */
final class Emulator implements Phone
{
    static final long WAIT_MS = 20000;

    /**
     * What the stand-in printed: a line per request, reply and push.
     */
    static final List<String> serverLog = new java.util.concurrent.CopyOnWriteArrayList<>();

    final MIDlet midlet;

    private Emulator(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Starts the stand-in server on a free port and returns the port; the server ends with the JVM.
     */
    static int startServer() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
        }
        Thread drain = new Thread(() -> {
            try {
                for (String logged = out.readLine(); logged != null; logged = out.readLine()) {
                    serverLog.add(logged);
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return port;
    }

    /**
     * Waits until the stand-in has answered every request and then logged nothing for a while.
     */
    static void settle() throws InterruptedException
    {
        int size = -1;
        while (size != serverLog.size() || size > 0 && serverLog.get(size - 1).matches("#\\d+ -> .*")) {
            size = serverLog.size();
            Thread.sleep(300);
        }
    }

    /**
     * Sends one request to the stand-in as a client would, for what a test arranges outside the
     * phones; returns the reply's status line, headers and body.
     */
    static String request(int port, String path, String body, String... headers) throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            StringBuilder sb = new StringBuilder("POST " + path + " HTTP/1.1\r\n");
            for (String header : headers) {
                sb.append(header).append("\r\n");
            }
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            sb.append("content-length:").append(content.length).append("\r\n\r\n").append(body);
            socket.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder reply = new StringBuilder();
            int length = 0;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                reply.append(line).append('\n');
                if (line.startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15));
                }
            }
            char[] text = new char[length];
            for (int n = 0; n < length; n += in.read(text, n, length - n)) {
            }
            return reply.append('\n').append(text).toString();
        }
    }

    static void createAccount(int port, String user, String password) throws Exception
    {
        assertTrue(request(port, "/authentication/register/set", "username=" + user + "\r\npassword=" + password + "\r\n")
            .startsWith("HTTP/1.1 204 "));
    }

    /**
     * Logs the account in outside the phones; returns the session's cookie.
     */
    static String session(int port, String user, String password) throws Exception
    {
        String reply = request(port, "/authentication/login", "", "user:" + user, "client-channel:" + password, "authenticate:PLAIN");
        return reply.substring(reply.indexOf("set-cookie:") + 11, reply.indexOf('\n', reply.indexOf("set-cookie:")));
    }

    /**
     * Puts the buddies, given as "group/id", in the account's list.
     */
    static void addBuddies(int port, String user, String password, String... buddies) throws Exception
    {
        String cookie = session(port, user, password);
        for (String buddy : buddies) {
            String[] b = buddy.split("/", 2);
            assertTrue(request(port, "/presence/buddies/add", "Group:" + b[0] + "\r\nbuddy;ID=" + b[1] + ":" + b[1] + "\r\n",
                "from:" + cookie).startsWith("HTTP/1.1 204 "));
        }
        request(port, "/authentication/logout", "", "cookie:" + cookie);
    }

    /**
     * Registers the account's account on another IM network, as IM Networks does.
     */
    static void registerForeign(int port, String user, String password, String network, String foreignUser, String foreignPassword)
        throws Exception
    {
        String cookie = session(port, user, password);
        assertTrue(request(port, "/storage/domains/register_user", "domain;username=" + foreignUser + ";password=" + foreignPassword
            + ":" + network + "\r\n", "cookie:" + cookie).contains("domain=YES:" + network));
        request(port, "/authentication/logout", "", "cookie:" + cookie);
    }

    /**
     * Sends a text from the account, as another client would.
     */
    static void send(int port, String user, String password, String to, String text) throws Exception
    {
        String cookie = session(port, user, password);
        assertTrue(request(port, "/messaging/send", text, "from:" + cookie, "to:" + to).startsWith("HTTP/1.1 204 "));
        request(port, "/authentication/logout", "", "cookie:" + cookie);
    }

    /**
     * Starts the MIDlet with the built descriptor, its server port and the given "Name: value"
     * lines put in; an entry "--option value" goes to the emulator instead.
     */
    static Emulator start(int port, String... properties) throws Exception
    {
        List<String> jad = new ArrayList<>();
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--logCallLocation", "false"));
        for (String property : properties) {
            if (property.startsWith("--")) {
                args.addAll(Arrays.asList(property.split(" ")));
            }
        }
        for (String line : Files.readAllLines(Paths.get("target/imclient.jad"))) {
            String name = line.substring(0, line.indexOf(':') + 1);
            if (name.equals("Server-Port:")) {
                line = name + " " + port;
            }
            for (String property : properties) {
                if (property.startsWith(name)) {
                    line = property;
                }
            }
            jad.add(line);
        }
        Path file = Files.createTempFile("imclient", ".jad");
        Files.write(file, jad);
        file.toFile().deleteOnExit();

        args.addAll(Arrays.asList("--propertiesjad", file.toString(), "com.wm.wim.j2me.ui.Webmessenger_Skype"));
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])));
        host.setDaemon(true);
        host.start();

        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // Display.getDisplay before the host has made the MIDlet's display would make another.
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            MIDletAccess access = m == null ? null : MIDletBridge.getMIDletAccess(m);
            if (access != null && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null) {
                return new Emulator(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet showed no screen");
    }

    Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * The title and every text of the screen, one per line, then its commands as "[Label]".
     */
    static String text(Displayable d)
    {
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle())).append('\n');
        if (d instanceof Alert) {
            sb.append(((Alert) d).getString()).append('\n');
        } else if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.getString(i)).append('\n');
            }
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                sb.append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    sb.append('=').append(((TextField) item).getString());
                } else if (item instanceof ImageItem) {
                    sb.append(((ImageItem) item).getAltText());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup choice = (ChoiceGroup) item;
                    for (int k = 0; k < choice.size(); k++) {
                        sb.append(choice.isSelected(k) ? " [x] " : " [ ] ").append(choice.getString(k));
                    }
                }
                sb.append('\n');
            }
        }
        try {
            for (Object c : (java.util.Vector<?>) call(Displayable.class, d, "getCommands")) {
                sb.append('[').append(((Command) c).getLabel()).append("] ");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    String text()
    {
        return text(current());
    }

    /**
     * Waits until the screen shown passes the test, and returns it.
     */
    Displayable waitFor(String what, Predicate<Displayable> test) throws InterruptedException
    {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && test.test(d)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen with " + what + "; shown:\n" + text());
    }

    /**
     * Waits until the screen shown contains the text.
     */
    Displayable waitFor(String expected) throws InterruptedException
    {
        return waitFor("\"" + expected + "\"", d -> text(d).contains(expected));
    }

    public String see(String... expected) throws Exception
    {
        return text(waitFor(String.join(", ", expected), d -> {
            for (String e : expected) {
                if (!text(d).contains(e)) {
                    return false;
                }
            }
            return true;
        }));
    }

    /**
     * Runs the screen's command of that label as its listener gets it from the device.
     */
    public void command(String label) throws Exception
    {
        Displayable d = current();
        for (Object c : (java.util.Vector<?>) call(Displayable.class, d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                CommandListener listener = (CommandListener) call(Displayable.class, d, "getCommandListener");
                onEventThread(() -> listener.commandAction((Command) c, d));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on:\n" + text(d));
    }

    /**
     * Runs the command of that label of the form's item whose label or alternative text is given,
     * once the item has it.
     */
    void itemCommand(String itemText, String label) throws Exception
    {
        Object[] found = new Object[2];
        waitFor("item command " + itemText + "/" + label, d -> {
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                String name = item instanceof ImageItem ? ((ImageItem) item).getAltText() : item.getLabel();
                for (Object c : itemCommands(item)) {
                    if (itemText.equals(name) && ((Command) c).getLabel().equals(label)) {
                        found[0] = item;
                        found[1] = c;
                        return true;
                    }
                }
            }
            return false;
        });
        Item item = (Item) found[0];
        ItemCommandListener listener = (ItemCommandListener) call(Item.class, item, "getItemCommandListener");
        onEventThread(() -> listener.commandAction((Command) found[1], item));
    }

    private static java.util.Vector<?> itemCommands(Item item)
    {
        try {
            Field commands = Item.class.getDeclaredField("commands");
            commands.setAccessible(true);
            return (java.util.Vector<?>) commands.get(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Selects the first list row that contains the text, as the select key does.
     */
    public void select(String rowText) throws Exception
    {
        highlight(rowText);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        CommandListener listener = (CommandListener) call(Displayable.class, list, "getCommandListener");
        onEventThread(() -> listener.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list));
    }

    /**
     * Moves the list selection to the first row that contains the text, without selecting it.
     */
    public void highlight(String rowText) throws Exception
    {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).contains(rowText)) {
                int row = i;
                onEventThread(() -> list.setSelectedIndex(row, true));
                return;
            }
        }
        throw new AssertionError("no row " + rowText + " on:\n" + text(list));
    }

    /**
     * Types the text into the form's text field of that label.
     */
    public void set(String label, String value) throws Exception
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                TextField field = (TextField) form.get(i);
                onEventThread(() -> field.setString(value));
                return;
            }
        }
        throw new AssertionError("no field " + label + " on:\n" + text(form));
    }

    /**
     * Selects entry index of the form's choice group of that label, or clears it in a multiple
     * choice, telling the form's listener.
     */
    public void choose(String label, int index) throws Exception
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup && label.equals(form.get(i).getLabel())) {
                ChoiceGroup choice = (ChoiceGroup) form.get(i);
                onEventThread(() -> {
                    choice.setSelectedIndex(index, !choice.isSelected(index));
                    try {
                        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
                        fire.setAccessible(true);
                        fire.invoke(form, choice);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                return;
            }
        }
        throw new AssertionError("no choice " + label + " on:\n" + text(form));
    }

    /**
     * Dismisses the alert shown, as its Done key does, and waits for the screen below.
     */
    public void dismiss() throws Exception
    {
        Alert alert = (Alert) waitFor("an alert", d -> d instanceof Alert);
        CommandListener listener = (CommandListener) call(Displayable.class, alert, "getCommandListener");
        onEventThread(() -> listener.commandAction(Alert.DISMISS_COMMAND, alert));
        waitFor("the screen below the alert", d -> d != alert);
    }

    void onEventThread(Runnable r) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("the event thread did not run the action");
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    private static Object call(Class<?> type, Object target, String method) throws Exception
    {
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
