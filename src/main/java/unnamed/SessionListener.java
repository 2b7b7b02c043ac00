package unnamed;

public interface SessionListener extends MessageListener {
    void onLoggedInElsewhere();

    void onSessionClosed2();

    void onSessionError();
}
