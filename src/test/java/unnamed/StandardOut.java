package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Test helper: keeps a copy of what the program prints, such as the number it dials.
 */
final class StandardOut extends OutputStream
{
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    static StandardOut capture()
    {
        StandardOut out = new StandardOut();
        System.setOut(new PrintStream(out, true));
        return out;
    }

    public synchronized void write(int b)
    {
        original.write(b);
        copy.write(b);
    }

    synchronized String text()
    {
        return copy.toString();
    }
}
