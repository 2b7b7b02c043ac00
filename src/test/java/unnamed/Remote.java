package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a second phone. The MIDlet's state is static, so another client runs in a JVM of
 * its own; main() there drives an Emulator by the lines it reads, and the methods here send them.
 */
final class Remote implements Phone
{
    private final Process process;
    private final PrintWriter in;
    private final BufferedReader out;

    private Remote(Process process)
    {
        this.process = process;
        this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Starts a phone with Emulator.start(port, properties) in a new JVM; jvmOptions such as
     * "-Duser.home=DIR" go to that JVM.
     */
    static Remote start(List<String> jvmOptions, int port, String... properties) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.awt.headless=true");
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Remote.class.getName(), String.valueOf(port)));
        command.addAll(Arrays.asList(properties));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        Remote remote = new Remote(process);
        remote.call("started");
        return remote;
    }

    static Remote start(int port, String... properties) throws Exception
    {
        return start(new ArrayList<>(), port, properties);
    }

    /**
     * Sends one action and returns what the other JVM answered; an error there fails the test.
     */
    String call(String... action) throws Exception
    {
        if (action.length > 0 && !action[0].equals("started")) {
            in.println(String.join("\t", action).replace("\n", "\\n"));
        }
        StringBuilder reply = new StringBuilder();
        String line;
        while ((line = out.readLine()) != null && !line.equals(".")) {
            reply.append(line).append('\n');
        }
        String text = reply.toString();
        if (line == null || text.startsWith("ERROR ")) {
            throw new AssertionError("second phone, " + String.join(" ", action) + ": " + text);
        }
        return text;
    }

    public void command(String label) throws Exception
    {
        call("command", label);
    }

    public void set(String label, String value) throws Exception
    {
        call("set", label, value);
    }

    public void select(String rowText) throws Exception
    {
        call("select", rowText);
    }

    public void highlight(String rowText) throws Exception
    {
        call("highlight", rowText);
    }

    public void choose(String label, int index) throws Exception
    {
        call("choose", label, String.valueOf(index));
    }

    public void dismiss() throws Exception
    {
        call("dismiss");
    }

    public String see(String... texts) throws Exception
    {
        String[] action = new String[texts.length + 1];
        action[0] = "wait";
        System.arraycopy(texts, 0, action, 1, texts.length);
        return call(action);
    }

    /**
     * Waits for the other JVM to end, as the emulator's --quit ends it when the MIDlet exits.
     */
    void waitForExit() throws Exception
    {
        assertTrue("the second phone did not exit", process.waitFor(Emulator.WAIT_MS, TimeUnit.MILLISECONDS));
        assertEquals(0, process.exitValue());
    }

    /**
     * The other JVM: args are the port and the descriptor lines; each input line is an action
     * with its arguments, tab-separated, newlines written as "\\n"; each answer ends with a
     * line ".".
     */
    public static void main(String[] args) throws Exception
    {
        PrintStream answer = System.out;
        System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
        Emulator phone = Emulator.start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        answer.println(".");

        BufferedReader actions = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = actions.readLine()) != null) {
            String[] a = line.replace("\\n", "\n").split("\t", -1);
            try {
                switch (a[0]) {
                    case "command": phone.command(a[1]); break;
                    case "set": phone.set(a[1], a[2]); break;
                    case "select": phone.select(a[1]); break;
                    case "highlight": phone.highlight(a[1]); break;
                    case "choose": phone.choose(a[1], Integer.parseInt(a[2])); break;
                    case "dismiss": phone.dismiss(); break;
                    case "wait": answer.println(phone.see(Arrays.copyOfRange(a, 1, a.length))); break;
                    default: throw new IllegalArgumentException(a[0]);
                }
            } catch (Throwable t) {
                answer.println(("ERROR " + t).replace('\n', ' '));
            }
            answer.println(".");
        }
        System.exit(0);
    }
}
