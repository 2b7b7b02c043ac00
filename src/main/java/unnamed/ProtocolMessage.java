package unnamed;

/**
 * A message read from the server: the status line on top of the headers and the body.
 */
public abstract class ProtocolMessage extends HttpMessage
{
    public int statusCode;

    public String statusText;
}
