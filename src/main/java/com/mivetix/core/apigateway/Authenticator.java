/*
 * Maps opaque bearer tokens to user ids and user ids to account identities, both in concurrent
 * maps. createToken registers a token for a user, authenticate and getAuthenticatedUser resolve
 * it, and validateHeroAccount chains token to id to identity. The constructor seeds one verified
 * account under "user_default" without any token, so it resolves only after createToken is called
 * for that id.
 */
package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Authenticator {

    public record AuthResult(boolean authenticated, String userId, String message) {}
    public record AccountIdentity(String userId, String username, String email, boolean verified) {}

    private static final Logger log = LoggerFactory.getLogger(Authenticator.class);

    private final Map<String, String> tokenStore = new ConcurrentHashMap<>();
    private final Map<String, AccountIdentity> accountStore = new ConcurrentHashMap<>();
    /**
     * Kept equal to the number of stored tokens: it goes up on every createToken and down only
     * when a revoke actually removed an entry.
     */
    private final AtomicInteger tokenCounter = new AtomicInteger(0);

    public Authenticator() {
        accountStore.put("user_default", new AccountIdentity("user_default", "default_user", "user@app.example", true));
    }

    public AuthResult authenticate(String token) {
        if (token == null || token.isBlank()) {
            return new AuthResult(false, null, "Token is required");
        }
        String userId = tokenStore.get(token);
        if (userId == null) {
            return new AuthResult(false, null, "Invalid or expired token");
        }
        return new AuthResult(true, userId, "Authentication successful");
    }

    public boolean validateJwt(String jwt) {
        if (jwt == null || jwt.isBlank()) return false;
        // The form alone proves nothing: only a token this authenticator holds is valid.
        return jwt.startsWith("jwt_") && jwt.length() > 10 && tokenStore.containsKey(jwt);
    }

    public AccountIdentity validateHeroAccount(String sessionToken) {
        if (sessionToken == null || sessionToken.isBlank()) return null;
        String userId = tokenStore.get(sessionToken);
        if (userId != null) {
            AccountIdentity identity = accountStore.get(userId);
            // Returns null both when the token is unknown and when the token maps to an id with no
            // registered account.
            if (identity != null) return identity;
        }
        return null;
    }

    public void revokeToken(String token) {
        if (token != null) {
            // Decrementing only on a successful remove keeps a repeated or unknown revoke from
            // pushing the count below the number of tokens held.
            if (tokenStore.remove(token) != null) tokenCounter.decrementAndGet();
            log.debug("Token revoked (value redacted)");
        }
    }

    public String getAuthenticatedUser(String token) {
        if (token == null) return null;
        return tokenStore.get(token);
    }

    public int tokenCount() {
        return tokenCounter.get();
    }

    public String createToken(String userId) {
        // The UUID's dashes are stripped, giving "tok_" followed by 32 hex characters, 36
        // characters in all.
        String token = "tok_" + UUID.randomUUID().toString().replace("-", "");
        tokenStore.put(token, userId);
        tokenCounter.incrementAndGet();
        return token;
    }

    public void registerAccount(String userId, String username, String email, boolean verified) {
        // Replaces any identity already held for this id.
        accountStore.put(userId, new AccountIdentity(userId, username, email, verified));
    }
}
