/*
 * Every request method follows one path: a task built at call time holds the arguments, and when
 * run it builds a request with PresencePropertiesIq, sends it through sendRequest, checks or
 * parses the reply, then notifies listeners. dispatch covers the other direction, turning an
 * incoming get-properties message into onPresence calls. The shared state is the inherited
 * listeners Vector, which each loop reads by index at notification time. Errors with code 3 become
 * session-expiry events, and subscribe, unsubscribe and sendSubscribed also drop code 2.
 */
package unnamed;

import java.util.Vector;

/**
 * Runs presence-properties requests for BuddyListScreen listeners. Each request method queues its
 * network work with ProtocolBase.post, so the caller's thread never blocks on the reply; results
 * and errors come back through listener callbacks and fireError or fireSessionExpired.
 */
public final class ServerApi extends ProtocolBase
{

  /**
   * Accepts only BuddyListScreen; dispatch and every task cast each listener to that type.
   */
  public final boolean canListen(final Object handler)
  {
    return handler instanceof BuddyListScreen;
  }


  /**
   * Returns false for anything that is not a get-properties request, true once every listener got
   * onPresence, and false again after any exception, which is also reported through fireError.
   */
  public final boolean dispatch(ServerResponse response)
  {
    try {
      if (!PresencePropertiesIq.isGetPropertiesRequest(response)) {
        return false;
      }

      // Parsed once; every listener receives the same model object.
      final SortedItemModel buddies = PresencePropertiesIq.parsePresence(response);
      for (int i = 0; i < super.listeners.size(); i++) {
        final BuddyListScreen list = (BuddyListScreen) super.listeners.elementAt(i);
        // onPresence runs on the thread that called dispatch, not on a posted task.
        list.onPresence(buddies);
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();
      super.fireError(e.getMessage());
    }
    return false;
  }

  /**
   * Returns at once; the arguments are captured now, but getLocalId is called only when the task
   * runs.
   */
  public final void getProperties(final String target, final String body)
  {
    // post takes the task; when and on which thread it runs is decided by ProtocolBase.
    ProtocolBase.post(new Runnable()
               {
                 private final String targetId;
                 private final String bodyText;
                 private final ServerApi serverApi;

                 {
                   // serverApi keeps the outer instance so the task can reach sendRequest,
                   // listeners and the fire methods.
                   serverApi = ServerApi.this;
                   targetId = target;
                   bodyText = body;
                 }


                 public final void run()
                 {
                   try {
                     Request req = PresencePropertiesIq.buildGetProperties(getLocalId(), targetId, bodyText);
                     // This blocking call runs on whichever thread executes the posted task.
                     ServerResponse res = serverApi.sendRequest(req);
                     // A bad reply fails here before any listener is called.
                     SortedItemModel buddies = PresencePropertiesIq.parsePresence(res);

                     // The listeners are read live, so listeners added or removed meanwhile change
                     // the count.
                     for (int i = 0; i < serverApi.listeners.size(); i++) {
                       BuddyListScreen list = (BuddyListScreen)serverApi.listeners.elementAt(i);
                       list.onPresence(buddies);
                     }
                   } catch (ProtocolException ex) {
                     // This catch must stay above the Exception catch; the reverse order does not
                     // compile, as ProtocolException is also an Exception.
                     ex.printStackTrace();
                     // Code 3 goes to fireSessionExpired with ex.detail instead of an error; every
                     // other code is reported through fireError with the message.
                     switch (ex.code) {
                       case 3:
                         serverApi.fireSessionExpired(ex.detail);
                         break;

                       default:
                         serverApi.fireError(ex.getMessage());
                         break;
                     }
                   } catch (Exception e) {
                     e.printStackTrace();
                     // Any other failure, including one thrown by a listener, is reported through
                     // fireError with its message, which may be null.
                     serverApi.fireError(e.getMessage());
                   }
                 }

               });
  }


  /**
   * On success every listener gets onPropertiesSet with the caller's own Vector, not data from the
   * reply, so changes made to it after posting show up there.
   */
  public final void setProperties(final Vector messages)
  {
    ProtocolBase.post(new Runnable()
               {
                 private final Vector messageList;
                 private final ServerApi serverApi;

                 {
                   serverApi = ServerApi.this;
                   messageList = messages;
                 }


                 public final void run()
                 {
                   try {
                     // The Vector is read when the request is built at run time, not when
                     // setProperties was called.
                     Request req = PresencePropertiesIq.buildSetProperties(getLocalId(), messageList);
                     ServerResponse res = serverApi.sendRequest(req);
                     // A rejected reply throws here, and listeners are not told.
                     PresencePropertiesIq.checkSetPropertiesResponse(res);

                     for (int i = 0; i < serverApi.listeners.size(); i++) {
                       BuddyListScreen list = (BuddyListScreen)serverApi.listeners.elementAt(i);
                       list.onPropertiesSet(messageList);
                     }
                   } catch (ProtocolException ex) {
                     ex.printStackTrace();
                     switch (ex.code) {
                       case 3:
                         serverApi.fireSessionExpired(ex.detail);
                         break;

                       default:
                         serverApi.fireError(ex.getMessage());
                         break;
                     }
                   } catch (Exception e) {
                     e.printStackTrace();
                     serverApi.fireError(e.getMessage());
                   }
                 }

               });
  }



  /**
   * Same flow as setProperties, but one Exception catch sorts ProtocolException by instanceof; the
   * result for each code matches the two-catch form.
   */
  public final void deleteProperties(final Vector messages)
  {
    ProtocolBase.post(new Runnable()
               {
                 private final Vector messageList;
                 private final ServerApi serverApi;

                 {
                   serverApi = ServerApi.this;
                   messageList = messages;
                 }


                 public final void run()
                 {
                   try {
                     // The same Vector later goes to onPropertiesDeleted.
                     Request req = PresencePropertiesIq.buildDeleteProperties(getLocalId(), messageList);
                     ServerResponse res = serverApi.sendRequest(req);
                     // Listeners get onPropertiesDeleted only when this check passes.
                     PresencePropertiesIq.checkDeletePropertiesResponse(res);

                     for (int i = 0; i < serverApi.listeners.size(); i++) {
                       BuddyListScreen list = (BuddyListScreen)serverApi.listeners.elementAt(i);
                       list.onPropertiesDeleted(messageList);
                     }
                   } catch (Exception e) {
                     e.printStackTrace();
                     // Code 3 goes to fireSessionExpired, everything else to fireError, as in the other
                     // tasks.
                     if (e instanceof ProtocolException) {
                       if (((ProtocolException)e).code == 3) {
                         serverApi.fireSessionExpired(((ProtocolException)e).detail);
                         // Returning here keeps fireError from also running for code 3.
                         return;
                       }
                     }
                    serverApi.fireError(e.getMessage());
                   }
                 }

               });
  }


  /**
   * Success is silent: no listener is called, so only failures are visible to the caller.
   */
  public final void subscribe(final String target, final Vector items)
  {
    ProtocolBase.post(new Runnable()
               {
                 private final String targetId;
                 private final Vector itemList;
                 private final ServerApi serverApi;

                 {
                   serverApi = ServerApi.this;
                   targetId = target;
                   itemList = items;
                 }


                 public final void run()
                 {
                   try {
                     // unsubscribe and sendSubscribed use the same target and item Vector shape;
                     // only the builder and checker differ.
                     Request req = PresencePropertiesIq.buildSubscribe(getLocalId(), targetId, itemList);
                     ServerResponse res = serverApi.sendRequest(req);
                     // Any ProtocolException from building, sending or this check goes through the
                     // switch below.
                     PresencePropertiesIq.checkSubscribeResponse(res);
                   } catch (ProtocolException ex) {
                     ex.printStackTrace();
                     // Code 2 is dropped without any callback; code 3 goes to fireSessionExpired; all
                     // others go to fireError.
                     switch (ex.code) {
                       case 2:
                         break;

                       case 3:
                         serverApi.fireSessionExpired(ex.detail);
                         break;

                       default:
                         serverApi.fireError(ex.getMessage());
                         break;
                     }
                   } catch (Exception e) {
                     e.printStackTrace();
                     serverApi.fireError(e.getMessage());
                   }
                 }

               });
  }


  /**
   * Sends an unsubscribe request. It has the same error rules as subscribe: code 2 is silent
   * and code 3 goes to fireSessionExpired.
   */
  public final void unsubscribe(final String target, final Vector items)
  {
    ProtocolBase.post(new Runnable()
               {
                 private final String targetId;
                 private final Vector itemList;
                 private final ServerApi serverApi;

                 {
                   serverApi = ServerApi.this;
                   targetId = target;
                   itemList = items;
                 }


                 public final void run()
                 {
                    try {
                     // Like subscribe, success calls no listener.
                     Request req = PresencePropertiesIq.buildUnsubscribe(getLocalId(), targetId, itemList);
                     ServerResponse res = serverApi.sendRequest(req);
                     PresencePropertiesIq.checkUnsubscribeResponse(res);
                   } catch (ProtocolException ex) {
                     ex.printStackTrace();
                     switch (ex.code) {
                       case 2:
                         break;

                       case 3:
                         serverApi.fireSessionExpired(ex.detail);
                         break;

                       default:
                         serverApi.fireError(ex.getMessage());
                         break;
                     }
                   } catch (Exception e) {
                     e.printStackTrace();
                     serverApi.fireError(e.getMessage());
                   }
                 }

               });
  }


  /**
   * Confirms a subscription with buildSubscribed; error handling matches subscribe and success
   * calls no listener.
   */
  public final void sendSubscribed(final String target, final Vector items)
  {
    ProtocolBase.post(new Runnable()
               {
                 private final String targetId;
                 private final Vector itemList;
                 private final ServerApi serverApi;

                 {
                   serverApi = ServerApi.this;
                   targetId = target;
                   itemList = items;
                 }

                 public final void run()
                 {
                     try {
                     Request req = PresencePropertiesIq.buildSubscribed(getLocalId(), targetId, itemList);
                     ServerResponse res = serverApi.sendRequest(req);
                     // Code 2 from here or from sendRequest is ignored below.
                     PresencePropertiesIq.checkSubscribedResponse(res);
                   } catch (ProtocolException ex) {
                     ex.printStackTrace();
                     switch (ex.code) {
                       case 2:
                         break;

                       case 3:
                         serverApi.fireSessionExpired(ex.detail);
                         break;

                       default:
                         serverApi.fireError(ex.getMessage());
                         break;
                     }
                   } catch (Exception e) {
                     e.printStackTrace();
                     serverApi.fireError(e.getMessage());
                   }
                 }

               });
  }
}
