/*
 * Runs buddy-list refresh, add and remove as posted tasks. Each task sends one request built by
 * BuddyRequests and notifies ContactListListener objects of the result. dispatch always returns
 * false, so ServiceManager.dispatchToService never treats an incoming response as handled here.
 * The static accessors all return the same listeners vector, so each notify loop reads its size
 * and its elements from one list even when it calls two differently named accessors. Failures are
 * sorted by ProtocolException code: 3 goes to fireSessionExpired, some codes become add or remove
 * failure callbacks, and everything else reaches fireError.
 */
package unnamed;

import java.util.Vector;

public final class BuddyService extends ProtocolBase {

    public final boolean canListen(Object listener) {
        return (listener instanceof ContactListListener);
    }

    /**
     * Never claims a pushed response, so ServiceManager keeps offering it to the other services.
     */
    public final boolean dispatch(ServerResponse response) {
        return false;
    }

    public final void refresh() {
        // Queued with post, whereas the login and resume tasks use postUrgent; every request here
        // carries the id from getLocalId.
        post(new Runnable() {
            public final void run() {
                try {
                    // request buddy list
                    Request request = BuddyRequests.requestBuddies(getLocalId());
                    ServerResponse response = sendRefreshRequest(BuddyService.this, request);
                    // parseBuddies turns the reply into one SortedItemModel, and that same
                    // instance is passed to every listener.
                    SortedItemModel model = BuddyRequests.parseBuddies(response);

                    // set list
                    for (int i = 0; i < getListeners(BuddyService.this).size(); ++i) {
                        // getListeners and getAddListeners both return this.listeners, so the loop
                        // bound and the element lookup refer to one vector.
                        ContactListListener listener = (ContactListListener) getAddListeners(BuddyService.this).elementAt(i);

                        listener.onBuddyList(model);
                    }
                } catch (ProtocolException e) {
                    // Refresh failures are not printed; code 3 goes to fireSessionExpired with the
                    // detail, anything else to fireError.
                    switch (e.code) {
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
                    fireError(e.getMessage());
                }
            }
        });
    }

    /**
     * buddy is final so the task can capture it; the same object is passed to onBuddyAdded on
     * success.
     */
    public final void addBuddy(final Buddy buddy) {
        post(new Runnable() {
            public final void run() {
                try {
                    // request adding the buddy
                    Request request = BuddyRequests.requestAddBuddy(getLocalId(), buddy);
                    ServerResponse response = sendAddRequest(BuddyService.this, request);

                    // Sits before the notify loop, so if it throws a ProtocolException no listener
                    // is told the buddy was added.
                    BuddyRequests.checkAddBuddy(response);

                    // notify listeners
                    for (int i = 0; i < getRemoveListeners(BuddyService.this).size(); ++i) {
                        ContactListListener listener = (ContactListListener) getRefreshListeners(BuddyService.this).elementAt(i);

                        listener.onBuddyAdded(buddy);
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();

                    switch (e.code) {
                        // Codes 2 and 4 both report onBuddyAddFailed to each listener instead of an
                        // error.
                        case 2:
                        case 4: {
                            // Here the size is read once into len, while the other loops read it
                            // again on every pass.
                            for (int i = 0, len = getAddErrorListeners(BuddyService.this).size(); i < len; ++i) {
                                ContactListListener listener = (ContactListListener) getRemoveErrorListeners(BuddyService.this).elementAt(i);

                                listener.onBuddyAddFailed();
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

    public final void removeBuddy(final Buddy buddy) {
        post(new Runnable() {
            public final void run() {
                try {
                    // request removing the buddy
                    Request request = BuddyRequests.requestDeleteBuddy(getLocalId(), buddy);
                    ServerResponse response = sendRemoveRequest(BuddyService.this, request);

                    // As with add, a ProtocolException here skips onBuddyRemoved. Code 4 then
                    // becomes onBuddyRemoveFailed, while code 2, unlike in addBuddy, goes to
                    // fireError.
                    BuddyRequests.checkDeleteBuddy(response);

                    // notify listeners
                    for (int i = 0; i < getRemoveSuccessListeners(BuddyService.this).size(); ++i) {
                        ContactListListener listener = (ContactListListener) getAddSuccessListeners(BuddyService.this).elementAt(i);

                        listener.onBuddyRemoved(buddy);
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();

                    switch (e.code) {
                        case 3: {
                            fireSessionExpired(e.detail);

                            break;
                        }

                        case 4: {
                            int n = getNotifyListeners(BuddyService.this).size();

                            for (int i = 0; i < n; ++i) {
                                ContactListListener listener = (ContactListListener) getFailureListeners(BuddyService.this).elementAt(i);

                                listener.onBuddyRemoveFailed();
                            }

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
     * These static forwarders let the anonymous tasks reach sendRequest and listeners through an
     * explicit BuddyService reference; every listener getter below returns the same vector.
     */
    public static ServerResponse sendRefreshRequest(BuddyService _this, Request request) {
        return _this.sendRequest(request);
    }

    public static Vector getListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static Vector getAddListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static ServerResponse sendAddRequest(BuddyService _this, Request request) {
        return _this.sendRequest(request);
    }

    public static Vector getRemoveListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static ServerResponse sendRemoveRequest(BuddyService _this, Request request) {
        return _this.sendRequest(request);
    }

    public static Vector getRefreshListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static Vector getAddErrorListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static Vector getRemoveErrorListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static Vector getRemoveSuccessListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static Vector getAddSuccessListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static Vector getNotifyListeners(BuddyService _this) {
        return _this.listeners;
    }

    public static Vector getFailureListeners(BuddyService _this) {
        return _this.listeners;
    }

}
