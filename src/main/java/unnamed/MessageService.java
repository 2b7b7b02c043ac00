/*
 * Handles chat messages for the service manager. It accepts listeners of type MessageListener2,
 * turns incoming server responses into message lists, and queues send and history-fetch jobs
 * through post. Each job builds a request with MessagingProtocol, sends it and reports to every
 * registered listener. A protocol error with code 3 becomes a session expiry and other failures
 * become errors. A failed send also calls onMessageSendFailed on the listeners.
 */
package unnamed;

import java.util.Vector;

public final class MessageService extends ProtocolBase {
    public final boolean canListen(Object listener) {
        return listener instanceof MessageListener2;
    }

    /**
     * Returns false, leaving the response unhandled, when it is not an incoming message. Returns
     * true after every listener gets the parsed list. Any exception is reported through fireError
     * and the response counts as unhandled.
     */
    public final boolean dispatch(ServerResponse response) {
        try {
            if (!MessagingProtocol.isIncomingMessage(response)) {
                return false;
            } else {
                Vector messages = MessagingProtocol.parseMessages(response);

                for(int i = 0; i < this.listeners.size(); ++i) {
                    ((MessageListener2)this.listeners.elementAt(i)).onMessageListReceived(messages);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.fireError(e.getMessage());
            return false;
        }
    }

    /**
     * Runs later on the task queue via post. Delivery counts as success only when
     * parseUndeliveredResponse reports zero buddies; a reply listing one undelivered buddy sends
     * onMessageSendFailed to every listener instead.
     */
    public final void sendMessage(final ChatMessage message) {
        Runnable task = new Runnable() {
            public final void run() {
                try {
                    Request request = MessagingProtocol.createMessageRequest(getSession(), message);
                    ServerResponse response = MessageService.performSendRequest(MessageService.this, request);
                    if (MessagingProtocol.parseUndeliveredResponse(response).getBuddyCount() == 0) {
                        for(int i = 0; i < MessageService.getMessageListeners(MessageService.this).size(); ++i) {
                            ((MessageListener2)MessageService.getSuccessListeners(MessageService.this).elementAt(i)).onMessageSent(message);
                        }
                    } else {
                        for(int i = 0; i < MessageService.getFailureListeners(MessageService.this).size(); ++i) {
                            ((MessageListener2)MessageService.getFailureNotifiers(MessageService.this).elementAt(i)).onMessageSendFailed(message);
                        }
                    }
                } catch (ProtocolException pe) {
                    pe.printStackTrace();
                    // Code 3 reports the failed send, fires session expiry with the exception's
                    // detail and returns. Any other code reports the failed send and fires a
                    // general error.
                    switch(pe.code) {
                    case 3:
                        for(int i = 0; i < MessageService.getRetryListeners(MessageService.this).size(); ++i) {
                            ((MessageListener2)MessageService.getRetryNotifiers(MessageService.this).elementAt(i)).onMessageSendFailed(message);
                        }

                        fireSessionExpired(pe.detail);
                        return;
                    default:
                        for(int i = 0; i < MessageService.getErrorListeners(MessageService.this).size(); ++i) {
                            ((MessageListener2)MessageService.getErrorNotifiers(MessageService.this).elementAt(i)).onMessageSendFailed(message);
                        }

                        fireError(pe.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    for(int i = 0; i < MessageService.getExceptionListeners(MessageService.this).size(); ++i) {
                        ((MessageListener2)MessageService.getExceptionNotifiers(MessageService.this).elementAt(i)).onMessageSendFailed(message);
                    }

                    fireError(e.getMessage());
                }

            }
        };
        post(task);
    }

    /**
     * Requests stored messages for ProtocolBase.getLocalId and passes the parsed Vector to each
     * listener's onMessageListReceived. On code 3 it fires only the session expiry and tells no
     * listener directly.
     */
    public final void fetchMessages() {
        Runnable task = new Runnable() {
            public final void run() {
                try {
                    Request request = MessagingProtocol.createGetRequest(ProtocolBase.getLocalId());
                    ServerResponse response = MessageService.performHistoryRequest(MessageService.this, request);
                    Vector messages = MessagingProtocol.parseMessages(response);

                    for(int i = 0; i < MessageService.getHistoryListeners(MessageService.this).size(); ++i) {
                        ((MessageListener2)MessageService.getHistoryNotifiers(MessageService.this).elementAt(i)).onMessageListReceived(messages);
                    }
                } catch (ProtocolException pe) {
                    pe.printStackTrace();
                    switch(pe.code) {
                    case 3:
                        fireSessionExpired(pe.detail);
                        return;
                    default:
                        fireError(pe.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fireError(e.getMessage());
                }

            }
        };
        post(task);
    }

    /**
     * The inner Runnables use these static helpers. Each accessor returns the same listeners
     * Vector, and the two perform methods forward to sendRequest.
     */
    public static ServerResponse performSendRequest(MessageService service, Request request) {
        return service.sendRequest(request);
    }

    public static Vector getMessageListeners(MessageService service) {
        return service.listeners;
    }

    public static Vector getSuccessListeners(MessageService service) {
        return service.listeners;
    }

    public static Vector getFailureListeners(MessageService service) {
        return service.listeners;
    }

    public static Vector getFailureNotifiers(MessageService service) {
        return service.listeners;
    }

    public static Vector getRetryListeners(MessageService service) {
        return service.listeners;
    }

    public static Vector getRetryNotifiers(MessageService service) {
        return service.listeners;
    }

    public static Vector getErrorListeners(MessageService service) {
        return service.listeners;
    }

    public static Vector getErrorNotifiers(MessageService service) {
        return service.listeners;
    }

    public static Vector getExceptionListeners(MessageService service) {
        return service.listeners;
    }

    public static Vector getExceptionNotifiers(MessageService service) {
        return service.listeners;
    }

    public static ServerResponse performHistoryRequest(MessageService service, Request request) {
        return service.sendRequest(request);
    }

    public static Vector getHistoryListeners(MessageService service) {
        return service.listeners;
    }

    public static Vector getHistoryNotifiers(MessageService service) {
        return service.listeners;
    }
}
