// Stand-in for the maker's framework (com.ai.abc), which no registry serves: only what this module calls.
package com.ai.abc.core.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public Session getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public Session createSession(String sessionId, SessionContext sessionContext) {
        return createSession(new Session(sessionId, sessionContext));
    }

    public Session createSession(Session session) {
        sessions.put(session.getSessionId(), session);
        return session;
    }
}
