package unnamed;

/**
 * A message read from the server: the status line and the decoded body on top of the headers.
 */
public abstract class ProtocolMessage extends HttpMessage
{
    public int statusCode;

    public String statusText;

    public String body;
}
