/*
 * Reacts to a session-conflict reply by telling listeners the session was taken over elsewhere. It
 * also runs logout as a posted task that sends a logout request and reports the outcome through
 * SessionListener callbacks. Both paths walk the inherited listeners vector. The static accessors
 * and handleReply let the anonymous Runnable reach that vector and sendRequest through the outer
 * instance.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher extends ProtocolBase
{
  /**
   * Accepts only SessionListener instances, which is the type every listener loop below casts to.
   */
  public final boolean canListen(Object listener)
  {
    return listener instanceof SessionListener;
  }

  /**
   * Any conflict response returns true, even one whose cookie is not the local id, so the caller
   * treats it as consumed. Listeners hear onLoggedInElsewhere only when the cookie matches. Any
   * exception is printed and passed to fireError, and the method then returns false.
   */
  public final boolean dispatch(ServerResponse response)
  {
    try
    {
      if (!IqSender.isConflictResponse(response)) {
        return false;
      }

      if (response.getCookie().equals(getLocalId()))
      {
        for (int i = 0; i < this.listeners.size(); ++i) {
          ((SessionListener)this.listeners.elementAt(i)).onLoggedInElsewhere();
        }
      }
      return true;
    }
    catch (Exception localException) {
      localException.printStackTrace();
      fireError(localException.getMessage());
    }return false;
  }

  public final void logout()
  {
    Runnable r = new Runnable()
    {
      public final void run()
      {
        try
        {
          // The request is sent from the Runnable handed to post, not from the caller of
          // logout.
          Request r = IqSender.buildLogoutPacket(EventDispatcher.getLocalId());

          ServerResponse resp = EventDispatcher.handleReply(EventDispatcher.this, r);

          IqSender.checkLogoutResponse(resp);

          // onLoggedOut is reached only if checkLogoutResponse did not throw.
          for (int i = 0; i < EventDispatcher.getSuccessListeners(EventDispatcher.this).size(); ++i) {
            ((SessionListener)EventDispatcher.getCompleteListeners(EventDispatcher.this).elementAt(i)).onLoggedOut();
          }
        }
        catch (ProtocolException err)
        {
          // Codes 3 and 4 are handled apart from other codes, yet every failure path ends in
          // onLogoutFailed.
          int eCode = err.code;
          switch (eCode)
          {
          case 3:
          case 4:
            int size = EventDispatcher.getErrorListeners(EventDispatcher.this).size();
            for (int i = 0; i < size; ++i) {
              ((SessionListener)EventDispatcher.getFallbackListeners(EventDispatcher.this).elementAt(i)).onLogoutFailed();
            }

            break;
          default:
            for (int i = 0; i < EventDispatcher.getDefaultListeners(EventDispatcher.this).size(); ++i)
              ((SessionListener)EventDispatcher.getUnknownListeners(EventDispatcher.this).elementAt(i)).onLogoutFailed();
          }
        }
        catch (Exception error)
        {
          error.printStackTrace();

          for (int i = 0; i < EventDispatcher.getFailureListeners(EventDispatcher.this).size(); ++i)
            ((SessionListener)EventDispatcher.getRecoveryListeners(EventDispatcher.this).elementAt(i)).onLogoutFailed();
        }
      }
    };
    // logout returns nothing itself, so callers learn the result only from onLoggedOut or
    // onLogoutFailed.
    post(r); }

  /**
   * Sends x1 through x0's sendRequest and returns the reply. It is static so the inner Runnable
   * can call it with EventDispatcher.this.
   */
  public static ServerResponse handleReply(EventDispatcher x0, Request x1) {
    return x0.sendRequest(x1);
  }

  /**
   * This accessor and the seven below all return the same listeners vector, so the name chosen in
   * each loop makes no difference to which listeners are called.
   */
  public static Vector getSuccessListeners(EventDispatcher x0) {
    return x0.listeners;
  }

  public static Vector getCompleteListeners(EventDispatcher x0) {
    return x0.listeners;
  }

  public static Vector getErrorListeners(EventDispatcher x0) {
    return x0.listeners;
  }

  public static Vector getFallbackListeners(EventDispatcher x0) {
    return x0.listeners;
  }

  public static Vector getDefaultListeners(EventDispatcher x0) {
    return x0.listeners;
  }

  public static Vector getUnknownListeners(EventDispatcher x0) {
    return x0.listeners;
  }

  public static Vector getFailureListeners(EventDispatcher x0) {
    return x0.listeners;
  }

  public static Vector getRecoveryListeners(EventDispatcher x0) {
    return x0.listeners;
  }
}
