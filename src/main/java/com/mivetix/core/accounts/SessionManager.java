/*
 * Issues and tracks per-hero login sessions in one concurrent map keyed by a random UUID token.
 * Session records are immutable, so every state change writes a replacement copy under the same
 * key with active set to false, and nothing ever deletes an entry. Expiry is applied lazily:
 * validateSession and expireStaleSessions flip the flag, while getActiveSessions and sessionCount
 * read only that flag.
 */
package com.mivetix.core.accounts;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    public record Session(String token, String heroId, long createdAt,
                           long expiresAt, boolean active) {}

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public Session createSession(String heroId) {
        String token = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        // 86_400_000 ms is 24 hours, so a session created at t ms expires at t + 86_400_000.
        long expiresAt = now + 86_400_000L;

        Session session = new Session(token, heroId, now, expiresAt, true);
        sessions.put(token, session);

        log.info("Session created for hero: {}", heroId);
        return session;
    }

    public boolean validateSession(String token) {
        Session session = sessions.get(token);
        if (session == null) {
            return false;
        }
        if (!session.active()) {
            return false;
        }
        // A session past its deadline is stored back as inactive, so later lookups fail at the
        // active check without reading the clock again.
        if (Instant.now().toEpochMilli() > session.expiresAt()) {
            Session expired = new Session(session.token(), session.heroId(),
                    session.createdAt(), session.expiresAt(), false);
            sessions.put(token, expired);
            return false;
        }
        return true;
    }

    public Session getSession(String token) {
        return sessions.get(token);
    }

    public boolean revokeSession(String token) {
        Session session = sessions.get(token);
        if (session != null) {
            Session revoked = new Session(session.token(), session.heroId(),
                    session.createdAt(), session.expiresAt(), false);
            sessions.put(token, revoked);
            log.info("Session revoked (token redacted)");
            return true;
        }
        return false;
    }

    public List<Session> getActiveSessions(String heroId) {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions.values()) {
            // Only the active flag is checked here, so a session past expiresAt still counts until
            // validateSession or expireStaleSessions has marked it.
            if (session.heroId().equals(heroId) && session.active()) {
                result.add(session);
            }
        }
        return List.copyOf(result);
    }

    public int sessionCount(String heroId) {
        return getActiveSessions(heroId).size();
    }

    public void expireStaleSessions(long maxAgeMs) {
        long now = Instant.now().toEpochMilli();
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            // Age is measured from createdAt, not expiresAt. With maxAgeMs 3_600_000, a session
            // created two hours ago is deactivated even though its 24-hour deadline is far off.
            if (session.active() && now - session.createdAt() > maxAgeMs) {
                Session expired = new Session(session.token(), session.heroId(),
                        session.createdAt(), session.expiresAt(), false);
                sessions.put(entry.getKey(), expired);
                log.info("Session expired (stale, token redacted)");
            }
        }
    }
}
