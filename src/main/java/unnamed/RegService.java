package unnamed;

import java.util.Vector;

public final class RegService extends ProtocolBase
{
    public final boolean canListen(Object listener)
    {
        return listener instanceof BuddyListListener;
    }

    public final boolean dispatch(ServerResponse response)
    {
        try
        {
            int messageType = MessagingProtocol.classifyMessage(ProtocolBase.getSession(), response);
            switch (messageType)
            {
                case 7:
                    StringBuffer callerNetwork = new StringBuffer();
                    String caller = MessagingProtocol.parseIncomingCall(response, callerNetwork);
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        ((BuddyListListener)this.listeners.elementAt(i)).onIncomingCall(callerNetwork.toString(), caller);
                    }
                    return true;

                case 8:
                    StringBuffer userNetwork = new StringBuffer();
                    String user = MessagingProtocol.parseUnknownUser(response, userNetwork);
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        ((BuddyListListener)this.listeners.elementAt(i)).onUnknownUser(userNetwork.toString(), user);
                    }
                    return true;

                case 5:
                    StringBuffer callDetail = new StringBuffer();
                    StringBuffer callNetwork = new StringBuffer();
                    if (!MessagingProtocol.parseCallStatus(response, callDetail, callNetwork))
                    {
                        return true;
                    }
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                        listener.onCallFailed();
                    }
                    return true;

                case 2:
                    StringBuffer importMessage = new StringBuffer();
                    StringBuffer importNetwork = new StringBuffer();
                    int imported = MessagingProtocol.parseImportResponse(response, importMessage, importNetwork);
                    switch (imported)
                    {
                        case -2:
                            return true;

                        case -1:
                            for (int i = 0; i < this.listeners.size(); i++)
                            {
                                BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                                listener.onImportFailed(importNetwork.toString(), importMessage.toString());
                            }
                            return true;

                        default:
                            for (int i = 0; i < this.listeners.size(); i++)
                            {
                                BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                                listener.onImportSucceeded(importNetwork.toString(), imported);
                            }
                            return true;
                    }

                case 1:
                    Network network = new Network("");
                    MessagingProtocol.applyForeignDomainStatus(response, network);
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        ((BuddyListListener)this.listeners.elementAt(i)).onAccountUpdated(network);
                    }
                    return true;

                case 3:
                    Vector undeliveredDomains = MessagingProtocol.parseUndeliveredDomains(response);
                    if (undeliveredDomains.size() != 0)
                    {
                        for (int i = 0; i < this.listeners.size(); i++)
                        {
                            ((BuddyListListener)this.listeners.elementAt(i)).onAccountsUpdated(undeliveredDomains);
                        }
                    }
                    return true;

                case 6:
                    return true;

                case 0:
                    return false;
            }

            return false;
        }
        catch (Exception ioEx)
        {
            ioEx.printStackTrace();
            fireError(ioEx.getMessage());
        }
        return false;
    }

    public final void requestDomainStatus(Vector vector)
    {
        if ((vector == null) || (vector.size() == 0))
        {
            return;
        }
        ProtocolBase.post(new Runnable() {
            private final Vector capturedVector_ = vector;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = MessagingProtocol.createStatusRequest(ProtocolBase.getSession(), this.capturedVector_);
                    this.service_.sendRequest(request);
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void connectDomain(String domain)
    {
        ProtocolBase.post(new Runnable() {
            private final String capturedName_ = domain;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = MessagingProtocol.createConnectRequest(ProtocolBase.getSession(), this.capturedName_);
                    this.service_.sendRequest(request);
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void disconnectDomain(String domain)
    {
        ProtocolBase.post(new Runnable() {
            private final String capturedName_ = domain;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = MessagingProtocol.createDisconnectRequest(ProtocolBase.getSession(), this.capturedName_);
                    ServerResponse response = this.service_.sendRequest(request);
                    MessagingProtocol.checkSendResponse(response);
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void importBuddyList(String domain, String fileUrl, String userList, boolean suppressNotifications, int maxCount)
    {
        ProtocolBase.post(new Runnable() {
            private final String capturedDomain_ = domain;
            private final String capturedFileUrl_ = fileUrl;
            private final String capturedUserList_ = userList;
            private final boolean capturedSuppress_ = suppressNotifications;
            private final int capturedMaxCount_ = maxCount;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request sendRequestPacket = MessagingProtocol.createImportRequest(ProtocolBase.getSession(), this.capturedDomain_, this.capturedFileUrl_, this.capturedUserList_, this.capturedSuppress_, this.capturedMaxCount_);
                    ServerResponse sendResponse = this.service_.sendRequest(sendRequestPacket);
                    if (!MessagingProtocol.isSendSuccessful(sendResponse))
                    {
                        for (int i = 0; i < this.service_.listeners.size(); i++)
                        {
                            ((BuddyListListener)this.service_.listeners.elementAt(i)).onImportFailed(this.capturedDomain_, "");
                        }
                    }
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void connectDomains(Vector vector)
    {
        if ((vector == null) || (vector.size() == 0))
        {
            return;
        }
        ProtocolBase.post(new Runnable() {
            private final Vector capturedVector_ = vector;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = MessagingProtocol.createConnectAllRequest(ProtocolBase.getSession(), this.capturedVector_);
                    this.service_.sendRequest(request);
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void listDomains()
    {
        ProtocolBase.post(new Runnable() {
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = IqSender.buildListDomainsPacket(ProtocolBase.getSession());
                    ServerResponse response = this.service_.sendRequest(request);
                    Vector domains = IqSender.parseDomainList(response);
                    if (response.statusCode != 200)
                    {
                        for (int i = 0; i < this.service_.listeners.size(); i++)
                        {
                            ((BuddyListListener)this.service_.listeners.elementAt(i)).onDomainListFailed();
                        }
                    }
                    else
                    {
                        for (int i = 0; i < this.service_.listeners.size(); i++)
                        {
                            ((BuddyListListener)this.service_.listeners.elementAt(i)).onDomainListReceived(domains);
                        }
                    }
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void checkRegisteredDomains(Vector vector)
    {
        if ((vector == null) || (vector.size() == 0))
        {
            return;
        }
        ProtocolBase.post(new Runnable() {
            private final Vector capturedVector_ = vector;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    if (ProtocolBase.getSession() == null)
                    {
                        this.service_.fireError("No Cookie");
                        return;
                    }
                    Request request = IqSender.buildUserRegisteredPacket(this.capturedVector_, ProtocolBase.getSession());
                    ServerResponse response = this.service_.sendRequest(request);
                    Vector registeredDomains = IqSender.parseUserRegisteredResponse(response);
                    boolean isRegistered = (response.statusCode == 204) || (response.statusCode == 200);
                    if (isRegistered)
                    {
                        this.service_.notifyRegisteredDomains(isRegistered, null, registeredDomains);
                    }
                    else
                    {
                        this.service_.notifyRegisteredDomains(isRegistered, response.statusText, registeredDomains);
                    }
                    return;
                }
                catch (ProtocolException ex)
                {
                    ex.printStackTrace();
                    switch (ex.code)
                    {
                        case 3:
                            this.service_.fireSessionExpired(ex.detail);
                            break;

                        default:
                            this.service_.notifyRegisteredDomains(false, ex.getMessage(), null);
                            break;
                    }

                    return;
                }
                catch (Exception ioEx)
                {
                    System.err.println(new StringBuffer().append("RegService.checkRegisteredDomains() - ").append(ioEx).toString());
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void notifyRegisteredDomains(boolean registered, String errorMsg, Vector networks)
    {
        if (registered)
        {
            for (int i = 0; i < this.listeners.size(); i++)
            {
                BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                listener.onRegisteredDomainsReceived(networks);
            }

        }
        else
        {
            for (int i = 0; i < this.listeners.size(); i++)
            {
                BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                listener.onRegisteredDomainsFailed();
            }

        }
    }

    public final void call(String network, Vector buddies)
    {
        ProtocolBase.post(new Runnable() {
            private final String capturedName_ = network;
            private final Vector capturedList_ = buddies;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = MessagingProtocol.createCallRequest(ProtocolBase.getSession(), this.capturedName_, this.capturedList_);
                    ServerResponse response = this.service_.sendRequest(request);
                    MessagingProtocol.checkCallResponse(response);
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void answerCall(String network, boolean accept)
    {
        ProtocolBase.post(new Runnable() {
            private final String capturedName_ = network;
            private final boolean capturedEnabled_ = accept;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = MessagingProtocol.createCallAnswerRequest(ProtocolBase.getSession(), this.capturedName_, this.capturedEnabled_);
                    ServerResponse response = this.service_.sendRequest(request);
                    MessagingProtocol.checkAnswerResponse(response);
                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }

    public final void useGroup(String network, String group)
    {
        ProtocolBase.post(new Runnable() {
            private final String capturedNetwork_ = network;
            private final String capturedGroup_ = group;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request request = MessagingProtocol.createUseGroupRequest(ProtocolBase.getSession(), this.capturedNetwork_, this.capturedGroup_);
                    this.service_.sendRequest(request);
                    return;
                }
                catch (ProtocolException ex)
                {
                    ex.printStackTrace();
                    switch (ex.code)
                    {
                        case 3:
                            this.service_.fireSessionExpired(ex.detail);
                            break;

                        default:
                            this.service_.fireError(ex.getMessage());
                            break;
                    }

                    return;
                }
                catch (Exception ioEx)
                {
                    ioEx.printStackTrace();
                    this.service_.fireError(ioEx.getMessage());
                }
            }
        });
    }
}
