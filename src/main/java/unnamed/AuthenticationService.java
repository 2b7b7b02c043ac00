/*
 * Runs login and resume as tasks posted through ProtocolBase. Each task sends one request over the
 * shared connection and reports the outcome to registered ConnectionListener objects. login stores
 * the credentials as the session before sending, and resume later builds its packet from that
 * stored session. Both tasks sort a ProtocolException by its code: 1 becomes the operation's own
 * failure callback, 3 goes to fireSessionExpired with the detail, and any other code or exception
 * goes to fireError. notifyConnectionLost is called directly by ServiceManager.dispatchToService
 * when it receives a null response.
 */
package unnamed;

public final class AuthenticationService extends ProtocolBase {

    /**
     * Accepts only ConnectionListener instances, which is the type every notify loop in this class
     * casts listeners to.
     */
    public final boolean canListen(Object listener) {
        return (listener instanceof ConnectionListener);
    }

    public final void login(final String user, 
                            final String password, 
                            final String authType) {
        // The arguments are copied into fields of the anonymous task, and login itself returns
        // nothing, so the result reaches callers only through listener callbacks.
        postUrgent(new Runnable() {
            private final String name = user;
            private final String secret = password;
            private final String type = authType;

            public final void run() {
                try {
                    Tuple identity = new Tuple(this.name, this.secret, this.type);

                    // Stored before the request goes out; resume reads it back through getSession
                    // to build its packet.
                    setSession(identity);

                    // send login request
                    Request request = IqSender.buildLoginPacket(identity, UserAgent.buildUserAgent(), UserAgent.skypeProductName);
                    ServerResponse response = sendRequest(request);
                    // Filled by parseLoginResponse and handed as text to each listener's
                    // onLoginSucceeded.
                    StringBuffer message = new StringBuffer();

                    // Runs before the success loop, so if it throws a ProtocolException no
                    // listener receives onLoginSucceeded.
                    IqSender.parseLoginResponse(identity, response, message);

                    // notify listeners
                    for (int i = 0; i < listeners.size(); ++i) {
                        ConnectionListener listener = (ConnectionListener) listeners.elementAt(i);

                        listener.onLoginSucceeded(message.toString());
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();

                    // Code 1 is reported to each listener as onLoginFailed rather than through
                    // fireError; code 3 passes e.detail instead of the message.
                    switch (e.code) {
                        case 1: {
                            // notify listeners
                            for (int i = 0; i < listeners.size(); ++i) {
                                ConnectionListener listener = (ConnectionListener) listeners.elementAt(i);

                                listener.onLoginFailed();
                            }

                            break;
                        }

                        case 3: {
                            fireSessionExpired(e.detail);

                            break;
                        }

                        default: {
                            fireError(e.getMessage());

                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any other exception, including one thrown by a listener callback, is printed
                    // and passed to fireError with its message, which may be null.
                    e.printStackTrace();
                    fireError(e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a resume packet built from the session stored by login; listeners get onResumeSucceeded
     * only after checkResumeResponse accepts the reply.
     */
    public final void resume() {
        postUrgent(new Runnable() {
            public final void run() {
                ServerResponse response = null;

                try {
                    // resume request
                    Request request = IqSender.buildResumePacket(getSession());
                    response = sendRequest(request);

                    IqSender.checkResumeResponse(response);

                    // notify listeners
                    for (int i = 0; i < listeners.size(); ++i) {
                        ConnectionListener listener = (ConnectionListener) listeners.elementAt(i);

                        listener.onResumeSucceeded();
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();

                    // Uses the same code mapping as login, except that code 1 goes through
                    // notifyResumeFailed.
                    switch (e.code) {
                        case 1: {
                            // Code 1 tells every listener onResumeFailed.
                            notifyResumeFailed();

                            break;
                        }

                        case 3: {
                            fireSessionExpired(e.detail);

                            break;
                        }

                        default: {
                            fireError(e.getMessage());

                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fireError(e.getMessage());
                }
            }
        });
    }

    private void notifyResumeFailed() {
        for (int i = 0; i < this.listeners.size(); ++i) {
            ConnectionListener listener = (ConnectionListener) this.listeners.elementAt(i);

            listener.onResumeFailed();
        }
    }

    /**
     * Called from ServiceManager.dispatchToService on a null response; it runs on the caller's
     * thread rather than being posted as a task.
     */
    public final void notifyConnectionLost() {
        for (int i = 0; i < this.listeners.size(); ++i) {
            ConnectionListener listener = (ConnectionListener) this.listeners.elementAt(i);

            listener.onConnectionLost();
        }
    }
}
