/*
 * Base for request and reply messages: headers sit in one Hashtable, and content length is read
 * from its "content-length" entry.
 */
package unnamed;

import java.util.Hashtable;

public abstract class HttpMessage
{

  /**
   * HTTP headers, including 'service-type'
   */
  public Hashtable headers = new Hashtable();

  /**
   * Payload should be placed in this field.
   */
  public String body;

  public String protocol = "HTTP/1.1";

  public final String getHeader(String name)
  {
    return (String) headers.get(name);
  }


  public final void setHeader(String name, String value)
  {
    headers.put(name, value);
  }


  public final int getContentLength()
  {
    String len = getHeader("content-length");
    if (len != null) {
       // A non-numeric value throws NumberFormatException; a missing header gives 0.
       return Integer.parseInt(len);
    }
    return 0;
  }

  public String toString()
  {
    return "";
  }

}
