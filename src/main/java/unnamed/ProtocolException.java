/*
 * Runtime error carrying a numeric code. The two-string form stores its first argument as detail,
 * uses the second as the message and always sets code 3.
 */
package unnamed;

public final class ProtocolException
    extends RuntimeException
{
    public int code;
    public String detail;

    public ProtocolException(String message, int code)
    {
        super(message);
        this.code = code;
    }

    public ProtocolException(String message, String detail)
    {
        super(detail);
        this.detail = message;
        this.code = 3;
    }
}
