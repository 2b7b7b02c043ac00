/*
 * HTTP request built on HttpMessage. setBody() keeps the body, the content-length header and the
 * method in step. writeTo() and toString() render the same request line, headers, blank line and
 * body with CRLF line ends. A write failure surfaces as a ProtocolException with code 20.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;

public class HttpRequest extends HttpMessage
{
    // -- Fields
    public String method = "GET";

    private String path = "/";

    // -- Public Interface

    public void setPath(String path)
    {
        this.path = path;
    }
    
    /**
     * A non-null body switches the method to POST and a null one back to GET, so a method set
     * before setBody() is overwritten.
     */
    public final void setBody(String body)
    {
        if(body == null)
        {
            this.body = null;
            setContentLength(0);
            this.method = "GET";
        }
        else
        {
            this.body = body;
            
            try
            {
                // Length counts UTF-8 bytes, not characters: "é" counts as 2. The platform default
                // encoding is used only if UTF-8 is unsupported.
                setContentLength(body.getBytes("UTF-8").length);
            }
            catch(UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
                setContentLength(body.getBytes().length);
            }
            
            this.method = "POST";
        }
    }

    public final void setContentLength(int len)
    {
        // Zero removes the header rather than sending a zero length; negative values are rejected
        // with IllegalArgumentException.
        if (len > 0)
            setHeader("content-length", String.valueOf(len));
        else if (len == 0)
            headers.remove("content-length");
        else
            throw new IllegalArgumentException("Content-Length could not be negative number!");
    }

    public final void writeTo(Writer out)
    {
        try
        {
            out.write(this.method + " " + this.path + " " + protocol + "\r\n");
            
            // Headers are written in the order headers.keys() yields them, as name:value with no
            // space after the colon.
            for(Enumeration e = headers.keys(); e.hasMoreElements();)
            {
                String name = (String)e.nextElement();
                out.write(name + ":" + getHeader(name) + "\r\n");
            }

            out.write("\r\n");

            if(body != null)
            {
                out.write(body);
            }

            out.flush();
        }
        catch(IOException e)
        {
            throw new ProtocolException(e.getMessage(), 20);
        }
    }

    public final String toString()
    {
        StringBuffer sb = new StringBuffer(this.method + " " + path + " "
            + protocol + "\r\n");

        for(Enumeration e = headers.keys(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            // Reads the header map directly, while writeTo() goes through getHeader().
            String value = (String)headers.get(name);
            sb.append(name + ":" + value + "\r\n");
        }

        sb.append("\r\n");

        if (body != null)
            sb.append(body);

        return sb.toString();
    }
}
