/*
 * Exercises SessionManager's lifecycle: creating several sessions per user, validating and
 * revoking tokens, counting sessions per user, and expiring stale ones.
 */
package com.mivetix.core.accounts;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionManagerTest {

    @Test
    void createValidateAndRevoke() {
        SessionManager sessions = new SessionManager();
        SessionManager.Session session = sessions.createSession("hero-1");
        // A second session for the same user shows that sessions add up per user instead of
        // replacing each other.
        sessions.createSession("hero-1");

        assertTrue(sessions.validateSession(session.token()));
        assertEquals(2, sessions.sessionCount("hero-1"));

        assertTrue(sessions.revokeSession(session.token()));
        assertFalse(sessions.validateSession(session.token()));
        assertEquals(1, sessions.sessionCount("hero-1"));
        // Unknown tokens give false instead of an exception, both for revoke and for validate.
        assertFalse(sessions.revokeSession("unknown"));
        assertFalse(sessions.validateSession("unknown"));
    }

    @Test
    void staleSessionsExpire() {
        SessionManager sessions = new SessionManager();
        SessionManager.Session session = sessions.createSession("hero-2");

        // A negative age limit makes even a session created a moment ago count as stale, so expiry
        // can be tested without waiting.
        sessions.expireStaleSessions(-1);

        assertFalse(sessions.validateSession(session.token()));
        assertEquals(0, sessions.getActiveSessions("hero-2").size());
    }
}
