package com.mivetix.core.securityservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token lifecycle manager.
 * <p>
 * Validates bearer tokens, checks expiry, recognises revocation, and issues
 * short-lived service tokens. Token values are never logged.
 * </p>
 */
public class IdentityManager {

    private static final Logger log = LoggerFactory.getLogger(IdentityManager.class);

    /**
     * Keyed by token value. Revocation replaces the record instead of removing it, so
     * validateToken can tell a revoked token from an unknown one.
     */
    private final ConcurrentHashMap<String, TokenInfo> tokens = new ConcurrentHashMap<>();

    /**
     * Validates a token and returns an authentication verdict.
     *
     * @param token bearer token string (value never logged)
     * @return auth verdict describing whether the token is valid and why
     */
    public AuthVerdict validateToken(String token) {
        // ConcurrentHashMap rejects null keys, so a null token throws NullPointerException here
        // rather than returning "unknown".
        var info = tokens.get(token);
        if (info == null) {
            return new AuthVerdict(false, null, "unknown", 0, "Token not found");
        }

        // Revocation is checked before expiry, so a token that is both revoked and expired reports
        // "Token revoked".
        if (info.revoked()) {
            return new AuthVerdict(false, info.subject(), "bearer", info.expiresAt(), "Token revoked");
        }

        // Strict comparison: the token is still valid during the exact millisecond equal to
        // expiresAt.
        if (System.currentTimeMillis() > info.expiresAt()) {
            return new AuthVerdict(false, info.subject(), "bearer", info.expiresAt(), "Token expired");
        }

        return new AuthVerdict(true, info.subject(), "bearer", info.expiresAt(), "Authenticated");
    }

    /**
     * Issues a new 1-hour service token for the specified service.
     *
     * @param serviceName service identity
     * @return generated token string (value never logged)
     */
    public String issueServiceToken(String serviceName) {
        String token = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // 3_600_000 ms = 60 × 60 × 1000, one hour. The single scope is "service:" plus the name,
        // e.g. "service:billing".
        var info = new TokenInfo(token, serviceName, now, now + 3_600_000L, false,
                List.of("service:" + serviceName));
        tokens.put(token, info);
        log.info("Issued token for service {}", serviceName);
        return token;
    }

    /**
     * Revokes a token. Future calls to {@link #validateToken(String)} will
     * return {@code valid=false} with reason "Token revoked".
     *
     * @param token token string to revoke (value never logged)
     * @return true if the token existed and was revoked, false otherwise
     */
    public boolean revokeToken(String token) {
        var info = tokens.get(token);
        if (info == null) {
            return false;
        }
        // TokenInfo is rebuilt with revoked=true and every other field kept. Revoking an already
        // revoked token still returns true.
        tokens.put(token, new TokenInfo(
                info.token(), info.subject(), info.issuedAt(), info.expiresAt(), true, info.scopes()));
        log.info("Revoked token for service {} (value redacted)", info.subject());
        return true;
    }

    /**
     * Retrieves the stored metadata for a token.
     *
     * @param token token string (value never logged)
     * @return token info or null
     */
    public TokenInfo getTokenInfo(String token) {
        return tokens.get(token);
    }
}
