package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an HTTP-style reply in three steps: the status line, then headers up to the first blank
 * line, then content-length bytes of body stored in body.
 */
public final class ServerResponse extends ProtocolMessage
{
  public static String SERVICE_TYPE_HEADER = "service-type";

  /**
   * An IOException becomes ProtocolException code 20. Anything else, such as a non-numeric status
   * code or content-length, becomes code 4.
   */
  public synchronized final void readResponse(InputStream in)
  {
    try {
      String statusLine = readLine(in);
      // Null means the stream ended before a single byte arrived.
      if (statusLine == null) {
        throw new IOException("Connection closed!");
      }
      parseStatusLine(statusLine);

      String headerLine = "";
      while ((headerLine = readLine(in)) != null &&
             !headerLine.equals("")) {

        parseHeader(headerLine);
      }

      int contentLen = getContentLength();
      // Without content-length the body is not read, and body keeps its previous value.
      if (contentLen > 0) {

        byte[] body = new byte[Math.min(contentLen, 1024)];
        int validBytes = 0;
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        do {
          // Reads go in chunks of at most 1024 bytes and never past the body. For example,
          // content-length 3000 reads 1024, 1024, then 952, and a short read just loops again.
          validBytes = in.read(body, 0, Math.min(contentLen, body.length));
          if (validBytes < 0) {
            throw new IOException("Connection closed!");
          }
          result.write(body, 0, validBytes);

        } while ((contentLen -= validBytes) >  0);

        String ctypestr = (String)headers.get("content-type");
        // The "UTF-8" match is case-sensitive. Without it the body is decoded with the platform
        // default charset.
        if (ctypestr != null && ctypestr.indexOf("UTF-8") != -1) {
          this.body = new String(result.toByteArray(), "UTF-8");
        } else {
          this.body = new String(result.toByteArray());
        }
      }

    } catch (IOException e) {
      e.printStackTrace();
      throw new ProtocolException(e.getMessage(), 20);
    } catch (Exception e) {
      e.printStackTrace();
      throw new ProtocolException(e.getMessage(), 4);
    }
  }

  /**
   * Reads input stream till '\n' is found or till EOS.
   */
  private static String readLine(InputStream in)
    throws IOException
  {
    // The buffer stays null until a byte is read, so null means end of stream and a bare line
    // ending yields "". Each byte is cast to a char without decoding, and '\r' is dropped.
    StringBuffer buffer = null;

    char ch = (char)(in.read());
    // At end of stream read() returns -1, which becomes 0xFFFF after the char cast.
    while (ch != 0xFFFF && ch != '\n') {
      if (buffer == null) {
        buffer = new StringBuffer();
      }

      if (ch != '\r') {
        buffer.append(ch);
      }
      ch = (char)(in.read());
    }

    if (buffer == null) {
      return null;
    }
    return buffer.toString();
  }

  /**
   * For example, "HTTP/1.1 200 OK" gives protocol "HTTP/1.1", code 200 and text "OK". "HTTP/1.1
   * 200" has no second space, so the code runs to the end of the line and the text is null.
   */
  private void parseStatusLine(String statusLine)
  {
    int statusStart;
    int statusEnd; // actually, statusEnd points to the last digit of
    // the status code plus one.

    int statusTxtStart;
    int len = statusLine.length();
    statusStart = statusLine.indexOf(" ") + 1;
    statusEnd = statusLine.indexOf(" ", statusStart);
    if (statusEnd != -1 && statusEnd < len) {
      statusTxtStart = statusEnd + 1;
      this.statusText = statusLine.substring(statusTxtStart);
    } else {
      statusEnd = len;
      this.statusText = null;
    }
    this.protocol = statusLine.substring(0, statusStart - 1);
    super.statusCode = Integer.parseInt(statusLine.substring(statusStart, statusEnd));
  }

  private void parseHeader(String headerLine)
  {
    // Names are lower-cased so that lookups must use lower case. The value keeps any space after
    // the colon. A line without ':' throws, which readResponse reports as code 4.
    int delim = headerLine.indexOf(":");
    String name = headerLine.substring(0, delim).toLowerCase();
    String value = headerLine.substring(delim+1);
    headers.put(name, value);
  }

  /**
   * Gets the text of the "service-type" header between its first
   * character and the next '/'.
   */
  public final String getServiceName()
  {
    String full = getHeader(SERVICE_TYPE_HEADER);
    if (full == null) {
      return null;
    }
    // For a header value "/svc/get/x" this returns "svc". A missing header, or one without a
    // second '/', returns null.
    int delim = full.indexOf("/", 1);
    if (delim == -1) {
      return null;
    }

    return full.substring(1, delim);
  }

  public final String getMethodName()
  {
    String full = getHeader(SERVICE_TYPE_HEADER);
    if (full == null) {
      return null;
    }

    // For "/svc/get/x" the slashes sit at 4 and 8, giving "get". It returns null unless both
    // slashes exist.
    int delim1 = full.indexOf("/", 1);
    int delim2 = full.indexOf("/", delim1 + 1);
    if (delim1 == -1 || delim2 == -1) {
      return null;
    }

    String name = full.substring(delim1 + 1, delim2);
    return name;
  }

  /**
   * Gets what follows the last '/'.
   */
  public final String getLastSegment()
  {
    String full = getHeader(SERVICE_TYPE_HEADER);
    if (full == null) {
      return null;
    }
    // Without any '/', lastIndexOf gives -1 and the whole value is returned.
    int delim = full.lastIndexOf('/') + 1;//add '/' length = 1

    return full.substring(delim);
  }

  public final String getCookie()
  {
    return getHeader("cookie");
  }

  public final String getPacketId()
  {
    return getHeader("packet-id");
  }
}
