/*
 * Owns the single SocketClient and the protocol services that share it, each looked up by a fixed
 * string key. The constructor makes this manager the client's handler and gives every service the
 * same connection, so all requests travel over one socket. Listeners are added to or removed from
 * every service at once, and dispatchToService offers each incoming response to the services in
 * turn. connected follows the most recent connect or disconnect call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServiceManager {

    private Hashtable services;
    private SocketClient connection;

    public boolean connected;

    public ServiceManager(String serverUrl) {
        this.services = new Hashtable();

        this.connection = new SocketClient(serverUrl);
        this.connection.handler = this;

        // authentication service

        String authServiceKey = "com.wm.wim.j2me.io.service.AuthenticationService";
        AuthenticationService authService = new AuthenticationService();

        authService.connection = this.connection;

        this.services.put(authServiceKey, authService);

        // logout
        
        String logoutServiceKey = "com.wm.wim.j2me.io.service.LogoutService";
        // Several keys do not match the class stored under them: LogoutService holds an
        // EventDispatcher, ForeignDomainService a RegService and PropertyService a ServerApi, so
        // callers of getService must cast to the stored type.
        EventDispatcher eventDispatcher = new EventDispatcher();

        eventDispatcher.connection = this.connection;

        this.services.put(logoutServiceKey, eventDispatcher);
        
        // buddy
 
        String buddyServiceKey = "com.wm.wim.j2me.io.service.BuddyService";
        BuddyService buddyService = new BuddyService();

        buddyService.connection = this.connection;

        this.services.put(buddyServiceKey, buddyService);
        
        // foreign domain
        
        String registrationServiceKey = "com.wm.wim.j2me.io.service.ForeignDomainService";
        RegService registrationService = new RegService();

        registrationService.connection = this.connection;

        this.services.put(registrationServiceKey, registrationService);
        
        // message
        
        String messageServiceKey = "com.wm.wim.j2me.io.service.MessageService";
        MessageService messageService = new MessageService();

        messageService.connection = this.connection;

        this.services.put(messageServiceKey, messageService);
        
        // property
        
        String propertyServiceKey = "com.wm.wim.j2me.io.service.PropertyService";
        ServerApi serverApi = new ServerApi();

        serverApi.connection = this.connection;

        this.services.put(propertyServiceKey, serverApi);
        
        // registration
        
        String registrationScreenServiceKey = "com.wm.wim.j2me.io.service.RegistrationService";
        RegistrationService registrationScreenService = new RegistrationService();

        registrationScreenService.connection = this.connection;

        this.services.put(registrationScreenServiceKey, registrationScreenService);
    }

    public final void connect() {
        this.connection.connect();
        // Set only after connect returns, so an exception from connect leaves the flag unchanged.
        this.connected = true;
    }

    public final void disconnect() {
        this.connection.disconnect();
        this.connected = false;
    }

    /**
     * An unknown key fails with IllegalArgumentException instead of returning null; every stored
     * value is cast to EventDispatcher2.
     */
    public final EventDispatcher2 getService(String key) {
        EventDispatcher2 service = (EventDispatcher2) this.services.get(key);

        if (service != null)
            return service;
        else
            throw new IllegalArgumentException(key + " service does not exists!");
    }

    /**
     * Adds the listener to all services, so a caller such as RegistrationWizard must use
     * unregisterListener to detach from all of them again.
     */
    public final void notifyListeners(MessageListener listener) {
        Enumeration servs = this.services.elements();

        while (servs.hasMoreElements()) {
            EventDispatcher2 service = (EventDispatcher2) servs.nextElement();

            service.addListener(listener);
        }
    }

    public final void unregisterListener(MessageListener listener) {
        Enumeration servs = this.services.elements();

        while (servs.hasMoreElements()) {
            EventDispatcher2 service = (EventDispatcher2) servs.nextElement();

            service.removeListener(listener);
        }
    }

    /**
     * A null response goes only to AuthenticationService.notifyConnectionLost; a non-null one stops at
     * the first service whose dispatch returns true. Hashtable order is unspecified, so which
     * service is asked first is not fixed.
     */
    public final void dispatchToService(ServerResponse response) {
        boolean isHandled = false;

        Enumeration servs = this.services.elements();

        while (servs.hasMoreElements()) {
            EventDispatcher2 service = (EventDispatcher2) servs.nextElement();

            if (response == null) {
                if (service instanceof AuthenticationService) {
                    ((AuthenticationService) service).notifyConnectionLost();

                    return;
                }
            } else {
                // Because the loop returns as soon as a service returns true, the OR only ever
                // carries the current service's result.
                isHandled = ((isHandled) || (service.dispatch(response)));
            }

            if (isHandled)
                return;
        }
    }

}
