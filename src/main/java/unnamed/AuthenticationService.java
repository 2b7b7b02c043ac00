package unnamed;

import java.util.Vector;

public final class AuthenticationService extends ProtocolBase {

    /**
     * Reports whether the listener is a ConnectionListener; other types return false.
     */
    public final boolean canListen(Object listener) {
        return (listener instanceof ConnectionListener);
    }

    public final void login(final String identifier, 
                            final String password, 
                            final String message) {
        // Runs on the urgent queue; the arguments are held in fields so the task keeps its own
        // values.
        postUrgent(new Runnable() {
            private final String name = identifier;
            private final String secret = password;
            private final String display = message;

            public final void run() {
                try {
                    Tuple identity = new Tuple(this.name, this.secret, this.display);

                    // The session is set before the request is built, so later calls such as
                    // logout read this identity through getSession.
                    setSession(identity);

                    // send login request
                    Request request = IqSender.buildLoginPacket(identity, UserAgent.buildUserAgent(), UserAgent.skypeProductName);
                    ServerResponse response = sendLogin(AuthenticationService.this, request);
                    StringBuffer message = new StringBuffer();

                    // Fills message from the response; every listener then receives the same text.
                    IqSender.parseLoginResponse(identity, response, message);

                    // notify listeners
                    for (int i = 0; i < getListeners(AuthenticationService.this).size(); ++i) {
                        ConnectionListener listener = (ConnectionListener) getListenersForNotify(AuthenticationService.this).elementAt(i);

                        listener.onLoginSucceeded(message.toString());
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();

                    // Codes other than 1 and 3 become an error event, as does any other exception
                    // below.
                    switch (e.code) {
                        case 1: {
                            // notify listeners
                            for (int i = 0; i < getListenersForError(AuthenticationService.this).size(); ++i) {
                                ConnectionListener listener = (ConnectionListener) getListenersForFailure(AuthenticationService.this).elementAt(i);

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
                    response = sendLogout(AuthenticationService.this, request);

                    IqSender.checkResumeResponse(response);

                    // notify listeners
                    for (int i = 0; i < getListenersForLogout(AuthenticationService.this).size(); ++i) {
                        ConnectionListener listener = (ConnectionListener) getListenersForConnect(AuthenticationService.this).elementAt(i);

                        listener.onResumeSucceeded();
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();

                    switch (e.code) {
                        case 1: {
                            // Code 1 tells every listener onResumeFailed.
                            notifyLostConnection(AuthenticationService.this);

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
     * Called by ServiceManager when a null response is dispatched.
     */
    public final void notifyConnectionLost() {
        for (int i = 0; i < this.listeners.size(); ++i) {
            ConnectionListener listener = (ConnectionListener) this.listeners.elementAt(i);

            listener.onConnectionLost();
        }
    }

    /**
     * These static helpers all give the same listener vector or the same sendRequest call, so each
     * notifying loop indexes one list throughout.
     */
    public static ServerResponse sendLogin(AuthenticationService _this, Request request) {
        return _this.sendRequest(request);
    }

    public static Vector getListeners(AuthenticationService _this) {
        return _this.listeners;
    }

    public static Vector getListenersForNotify(AuthenticationService _this) {
        return _this.listeners;
    }

    public static Vector getListenersForError(AuthenticationService _this) {
        return _this.listeners;
    }

    public static Vector getListenersForFailure(AuthenticationService _this) {
        return _this.listeners;
    }

    public static ServerResponse sendLogout(AuthenticationService _this, Request request) {
        return _this.sendRequest(request);
    }

    public static Vector getListenersForLogout(AuthenticationService _this) {
        return _this.listeners;
    }

    public static Vector getListenersForConnect(AuthenticationService _this) {
        return _this.listeners;
    }

    public static void notifyLostConnection(AuthenticationService _this) {
        _this.notifyResumeFailed();
    }   

}
