/*
 * Each public call wraps its arguments in an anonymous Runnable and passes it to post(). When run,
 * the job builds a packet with IqSender and sends it through sendRequest(). It then maps the
 * status code to a result and reports it with fireResult(), plus fireError() or
 * fireSessionExpired() when an exception is caught. canListen() admits only ContactListener
 * objects, which matches the casts in fireResult() and unregister(). dispatch() always returns
 * false.
 */
package unnamed;

import java.util.Vector;

/**
 * Runs registration calls as jobs through post(). Listeners get onRegistered() on success and
 * onRegistrationFailed() on failure.
 */
final public class RegistrationService
    extends ProtocolBase
{
    public final boolean canListen(Object obj)
    {
        return obj instanceof ContactListener;
    }

    public final boolean dispatch(ServerResponse message)
    {
        return false;
    }

    public final void registerUser(final String user, final String pass)
    {
        // Arguments are captured in the job's final fields when the job is built, so run() reads
        // exactly the values passed to registerUser().
        Runnable job = new Runnable()
        {
            private final String username;

            private final String password;

            private final RegistrationService service;

            {
                // Keeps the outer instance for the requests and the listeners.
                service=RegistrationService.this;
                this.username = user;
                this.password = pass;
            }

            public final void run()
            {
                try
                {
                    // Credentials are sent with the current session from getSession().
                    Request request = IqSender.buildSetCredentialsPacket(username, password, getSession());


                    ProtocolMessage message=service.sendRequest(request);
                    {
                        // 204 is the only success and reports signup false with the username and
                        // password. 406 and 409 get fixed messages, and any other status passes
                        // the server's statusText through; these failures carry no domain.
                        switch(message.statusCode)
                        {
                            case 204:
                            {
                                // success
                                fireResult(true, null, null, false, username, password);
                                return;
                            }

                            case 406:
                            {
                                fireResult(false, "You missed some of the required fields!", null, false, null, null);
                                return;
                            }

                            case 409:
                            {
                                // user name currently exists, notify listeners that
                                // client should select a different user name
                                fireResult(false, "The user name you have specified already exists on the server. Please select a different user name!", null, false, null, null);
                                return;
                            }

                            default:
                            {
                                fireResult(false, message.statusText, null, false, null, null);
                                return;
                            }
                        }
                    }

                }
                catch(ProtocolException e)
                {
                    switch(e.code)
                    {
                        // Code 3 comes from the two-string ProtocolException constructor. Its
                        // detail is handed to fireSessionExpired() after the failure is reported.
                        case 3:
                        {
                            fireResult(false, e.getMessage(), null, true, null, null);
                            fireSessionExpired(e.detail);
                            return;
                        }

                        // Any other code is reported with signup true, then passed to fireError()
                        // with the same message.
                        default:
                        {
                            // handle the generic protocol error here...
                            fireResult(false, e.getMessage(), null, true, null, null);
                            fireError(e.getMessage());
                            return;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Exceptions other than ProtocolException are printed, then reported as a
                    // failure with signup false and passed to fireError().
                    e.printStackTrace();
                    
                    fireResult(false, e.getMessage(), null, false, null, null);
                    fireError(e.getMessage());
                }
            }
        };

        post(job);
    }

    public final void unregister(final String ns)
    {
        Runnable job = new Runnable()
        {
            private final String username;
            private final RegistrationService service;
            {
                service=RegistrationService.this;
                this.username = ns;
            }

            public final void run()
            {
                try
                {
                    if(getSession() == null)
                    {
                        // Without a session, every listener is told "Not allowed!" and nothing is
                        // sent.
                        for(int c = 0, s = service.listeners.size(); c < s; c++)
                        {
                            ((ContactListener)service.listeners.elementAt(c)).onRegistrationFailed("Not allowed!", null);
                        }
                        return;
                    }

                    // Only reached with a session; the username and that session go into the
                    // unregister packet.
                    Request req = IqSender.buildUnregisterPacket(username, getSession());
                    ProtocolMessage message=service.sendRequest(req);
                    {
                        // Both 200 and 204 count as success. Every outcome passes the lowercased
                        // username in the domain argument, so "Alice" is reported as "alice".
                        switch(message.statusCode)
                        {
                            case 200:
                            case 204:
                            {
                                // success
                                fireResult(true, null, username.toLowerCase(), false, null, null);
                                return;
                            }

                            case 406:
                            {
                                fireResult(false, "You missed some of the required fields!", username.toLowerCase(), false, null, null);
                                return;
                            }

                            case 409:
                            {
                                // user name currently exists, notify listeners that
                                // client should select a different user name
                                fireResult(false, "The user name you have specified already exists on the server. Please select a different user name!", username.toLowerCase(), false, null, null);

                                return;
                            }

                            default:
                            {
                                fireResult(false, message.statusText, username!=null ? username.toLowerCase() : null, false, null, null);
                                return;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // Failures are logged with the method name, reported with signup false, then
                    // passed to fireError().
                    System.err.println(new StringBuffer().append("RegService.unregister() - ").append(e).toString());
                    fireResult(false, e.getMessage(), username!=null ? username.toLowerCase() : null, false, null, null);

                    fireError(e.getMessage());
                }
            }
        };

        post(job);
    }

    public final void register(final String user, final String pass, final String domainName)
    {
        Runnable job = new Runnable()
        {
            private final String username;

            private final String password;

            private final String domain;

            private final RegistrationService service;

            {
                service = RegistrationService.this;
                this.username = user;
                this.password = pass;
                this.domain = domainName;
            }

            public final void run()
            {
                // Credentials go in as [key, value] String pairs in a Vector, username first and
                // password second.
                Vector v = new Vector();
                v.addElement(new String []{"username", username});
                v.addElement(new String []{"password", password});

                // With no domain, the pairs go to buildRegisterSetPacket() with null as the second
                // argument. With a domain, buildRegisterUserPacket() takes the session,
                // credentials and domain instead, and the pairs are unused.
                if(domain == null)
                {
                    try
                    {
                        Request request = IqSender.buildRegisterSetPacket(v, null);
                        ProtocolMessage message=service.sendRequest(request);
                        {
                            // Both 200 and 204 count as success. Every outcome here reports signup
                            // true with the entered username and password and a null domain.
                            switch(message.statusCode)
                            {
                                case 200:
                                case 204:
                                {
                                    // success
                                    fireResult(true, null, null, true, username, password);
                                    return;
                                }

                                case 406:
                                {
                                    fireResult(false, "You missed some of the required fields!", null, true, username, password);
                                    return;
                                }

                                case 409:
                                {
                                    // user name currently exists, notify listeners that
                                    // client should select a different user name
                                    fireResult(false, "The user name you have specified already exists on the server. Please select a different user name!", null, true, username, password);
                                    return;
                                }

                                default:
                                {
                                    fireResult(false, message.statusText, null, true, username, password);
                                    return;
                                }
                            }
                        }

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        // The exception is logged with the method name, reported as a failure that
                        // still carries the credentials, then passed to fireError().
                        System.err.println(new StringBuffer().append("RegService.register() - ").append(e).toString());

                        fireResult(false, e.getMessage(), null, true, username, password);
                        fireError(e.getMessage());
                    }
                }
                else
                {
                    try
                    {
                        Request request = IqSender.buildRegisterUserPacket(getSession(), username, password, domain);
                        ServerResponse response = service.sendRequest(request);

                        ProtocolMessage message=response;
                        {
                            // Parsed before the status is checked, so an exception from
                            // parseKeyValues() on any status lands in the catch below.
                            Vector result = IqSender.parseKeyValues(response);

                            boolean available = false;

                            // The assignment in the condition is overwritten at once, so the final
                            // flag comes only from the domain lookup; on any status other than 200
                            // or 204, available stays false.
                            if(available = message.statusCode == 204 || message.statusCode == 200)
                            {
                                // the result lists each domain followed by its availability flag
                                int index = result.indexOf(domain.toLowerCase());
                                available = false;

                                // Example: result ["a.com", Boolean.TRUE, "b.com", Boolean.FALSE]
                                // with domain "B.com" gives index 2, so available is false. An
                                // unlisted domain also gives false.
                                if(index != -1)
                                    available = ((Boolean)result.elementAt(index + 1)).booleanValue();

                                // The requested domain, not its lowercased form, is what listeners
                                // receive.
                                fireResult(available, null, domain, true, username, password);
                            }
                            else
                            {
                                fireResult(available, message.statusText, domain, true, username, password);
                            }

                            return;
                        }
                    }
                    catch(Exception e)
                    {
                        System.err.println(new StringBuffer().append("RegService.register(domain) - ").append(e).toString());

                        // Code 3 only calls fireSessionExpired() here, with no fireResult(), unlike
                        // registerUser().
                        if(e instanceof ProtocolException && ((ProtocolException)e).code == 3)
                            fireSessionExpired(((ProtocolException)e).detail);
                        else
                        {
                            // Other failures report a null domain and no credentials, unlike the
                            // status branches, which pass the domain.
                            fireResult(false, e.getMessage(), null, true, null, null);
                            fireError(e.getMessage());
                        }

                    }
                }
            }
        };

        post(job);
    }

    /**
     * b selects the callback: true calls onRegistered(signup, domain, username, password), false
     * calls onRegistrationFailed(reason, domain).
     */
    public final void fireResult(boolean b, String reason, String domain, boolean signup, String username, String password)
    {
        if(b)
        {
            // Listeners are called in Vector order and synchronously, on the thread that called
            // fireResult().
            for(int c = 0; c < listeners.size(); c++)
            {
                ((ContactListener)listeners.elementAt(c)).onRegistered(signup, domain, username, password);
            }
        }
        else
        {
            for(int c = 0; c < listeners.size(); c++)
            {
                ((ContactListener)listeners.elementAt(c)).onRegistrationFailed(reason, domain);
            }
        }
    }
}
