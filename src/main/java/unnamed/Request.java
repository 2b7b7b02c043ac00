package unnamed;

/**
 * A request to the server. The path names the service and its method, for example
 * "/presence/buddies/get".
 */
public final class Request extends HttpRequest
{
    public final void setPath(String service, String method)
    {
        setPath("/" + service + "/" + method);
    }

    public final void setPath(String service, String method, String last)
    {
        setPath("/" + service + "/" + method + "/" + last);
    }

    public final void setCookie(String cookie)
    {
        setHeader("cookie", cookie);
    }

    public final void setFrom(String from)
    {
        setHeader("from", from);
    }
}
