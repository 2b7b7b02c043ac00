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
                    StringBuffer senderBuf = new StringBuffer();
                    String content = MessagingProtocol.parseIncomingCall(response, senderBuf);
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        ((BuddyListListener)this.listeners.elementAt(i)).onIncomingCall(senderBuf.toString(), content);
                    }
                    return true;

                case 8:
                    StringBuffer errorMsgBuf = new StringBuffer();
                    String originalContent = MessagingProtocol.parseUnknownUser(response, errorMsgBuf);
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        ((BuddyListListener)this.listeners.elementAt(i)).onUnknownUser(errorMsgBuf.toString(), originalContent);
                    }
                    return true;

                case 5:
                    StringBuffer contentBuf = new StringBuffer();
                    StringBuffer answerText = new StringBuffer();
                    if (!MessagingProtocol.parseCallStatus(response, contentBuf, answerText))
                    {
                        for (int i = 0; i < this.listeners.size(); i++)
                        {
                            this.listeners.elementAt(i);
                            answerText.toString();
                        }
                        return true;
                    }
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                        String errorMessage = answerText.toString();
                        String session = contentBuf.toString();
                        listener.onCallFailed();
                    }
                    return true;

                case 2:
                    StringBuffer nicknameBuf = new StringBuffer();
                    StringBuffer statusTextBuf = new StringBuffer();
                    int statusCode = MessagingProtocol.parseImportResponse(response, nicknameBuf, statusTextBuf);
                    switch (statusCode)
                    {
                        case -2:
                            return true;

                        case -1:
                            for (int i = 0; i < this.listeners.size(); i++)
                            {
                                BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                                String signOnDate = nicknameBuf.toString();
                                String accountName = statusTextBuf.toString();
                                listener.onImportFailed(accountName, signOnDate);
                            }
                            return true;

                        default:
                            for (int i = 0; i < this.listeners.size(); i++)
                            {
                                BuddyListListener listener = (BuddyListListener)this.listeners.elementAt(i);
                                String accountName = statusTextBuf.toString();
                                listener.onImportSucceeded(accountName, statusCode);
                            }
                            return true;
                    }

                case 1:
                    Network status = new Network("");
                    MessagingProtocol.applyForeignDomainStatus(response, status);
                    for (int i = 0; i < this.listeners.size(); i++)
                    {
                        ((BuddyListListener)this.listeners.elementAt(i)).onAccountUpdated(status);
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
            Exception ex = ioEx;
            ioEx.printStackTrace();
            fireError(ex.getMessage());
        }
        return false;
    }

    public final void requestDomainStatus(Vector vector)
    {
        if ((vector == null) || (vector.size() == 0))
        {
            return;
        }
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final Vector capturedVector_ = vector;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request selectRankedBuddiesPacket = MessagingProtocol.createStatusRequest(ProtocolBase.getSession(), this.capturedVector_);
                    this.service_.sendRequest(selectRankedBuddiesPacket);
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
                }
            }
        });
    }

    public final void connectDomain(String groupName)
    {
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final String capturedName_ = groupName;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request groupRequestPacket = MessagingProtocol.createConnectRequest(ProtocolBase.getSession(), this.capturedName_);
                    this.service_.sendRequest(groupRequestPacket);
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
                }
            }
        });
    }

    public final void disconnectDomain(String groupName)
    {
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final String capturedName_ = groupName;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request infoRequestPacket = MessagingProtocol.createDisconnectRequest(ProtocolBase.getSession(), this.capturedName_);
                    ServerResponse response = this.service_.sendRequest(infoRequestPacket);
                    MessagingProtocol.checkSendResponse(response);
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
                }
            }
        });
    }

    public final void importBuddyList(String nickname, String id, String group, boolean networkId, int networkType)
    {
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final String capturedText1_ = nickname;
            private final String capturedText2_ = id;
            private final String capturedText3_ = group;
            private final boolean capturedFlag_ = networkId;
            private final int capturedCount_ = networkType;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request sendRequestPacket = MessagingProtocol.createImportRequest(ProtocolBase.getSession(), this.capturedText1_, this.capturedText2_, this.capturedText3_, this.capturedFlag_, this.capturedCount_);
                    ServerResponse sendResponse = this.service_.sendRequest(sendRequestPacket);
                    if (!MessagingProtocol.isSendSuccessful(sendResponse))
                    {
                        for (int i = 0; i < this.service_.listeners.size(); i++)
                        {
                            ((BuddyListListener)this.service_.listeners.elementAt(i)).onImportFailed(this.capturedText1_, "");
                        }
                    }
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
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
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final Vector capturedVector_ = vector;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request deletePacket = MessagingProtocol.createConnectAllRequest(ProtocolBase.getSession(), this.capturedVector_);
                    this.service_.sendRequest(deletePacket);
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
                }
            }
        });
    }

    public final void listDomains()
    {
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request statusRequest = IqSender.buildListDomainsPacket(ProtocolBase.getSession());
                    ServerResponse statusResponse = this.service_.sendRequest(statusRequest);
                    ProtocolMessage statusMsg = statusResponse;
                    Vector groupNames = IqSender.parseDomainList(statusResponse);
                    if (statusMsg.statusCode != 200)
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
                            ((BuddyListListener)this.service_.listeners.elementAt(i)).onDomainListReceived(groupNames);
                        }
                    }
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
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
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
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
                    Request susr = IqSender.buildUserRegisteredPacket(this.capturedVector_, ProtocolBase.getSession());
                    ServerResponse response = this.service_.sendRequest(susr);
                    ProtocolMessage messageResponse = response;
                    Vector registeredUsers = IqSender.parseUserRegisteredResponse(response);
                    boolean isRegistered = (messageResponse.statusCode == 204) || (messageResponse.statusCode == 200);
                    if (isRegistered)
                    {
                        this.service_.notifyRegisteredDomains(isRegistered, null, registeredUsers);
                    }
                    else
                    {
                        this.service_.notifyRegisteredDomains(isRegistered, messageResponse.statusText, registeredUsers);
                    }
                    return;
                }
                catch (ProtocolException gex)
                {
                    ProtocolException ex = gex;
                    gex.printStackTrace();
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

    public final void call(String url, Vector payload)
    {
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final String capturedName_ = url;
            private final Vector capturedList_ = payload;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request ssf = MessagingProtocol.createCallRequest(ProtocolBase.getSession(), this.capturedName_, this.capturedList_);
                    ServerResponse response = this.service_.sendRequest(ssf);
                    MessagingProtocol.checkCallResponse(response);
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
                }
            }
        });
    }

    public final void answerCall(String sender, boolean enabled)
    {
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final String capturedName_ = sender;
            private final boolean capturedEnabled_ = enabled;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request saf = MessagingProtocol.createCallAnswerRequest(ProtocolBase.getSession(), this.capturedName_, this.capturedEnabled_);
                    ServerResponse response3 = this.service_.sendRequest(saf);
                    MessagingProtocol.checkAnswerResponse(response3);
                    return;
                }
                catch (Exception ioEx)
                {
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
                }
            }
        });
    }

    public final void useGroup(String network, String group)
    {
        Runnable task;
        ProtocolBase.post(task = new Runnable() {
            private final String capturedUser_ = network;
            private final String capturedPassword_ = group;
            private final RegService service_;

            {
                this.service_ = RegService.this ;
            }

            public final void run()
            {
                try
                {
                    Request batchLookupPacket = MessagingProtocol.createUseGroupRequest(ProtocolBase.getSession(), this.capturedUser_, this.capturedPassword_);
                    this.service_.sendRequest(batchLookupPacket);
                    return;
                }
                catch (ProtocolException gex)
                {
                    ProtocolException ex = gex;
                    gex.printStackTrace();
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
                    Exception ex = ioEx;
                    ioEx.printStackTrace();
                    this.service_.fireError(ex.getMessage());
                }
            }
        });
    }
}
