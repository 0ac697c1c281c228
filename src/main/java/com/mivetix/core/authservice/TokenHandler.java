/*
 * Issues access and refresh token pairs and keeps three concurrent maps in step: tokenStore from
 * access token to pair, refreshToAccess from refresh token to its current access token, and owners
 * from access token to user id and issue time. Expiry is derived rather than stored, as the
 * owner's issue time plus the pair's expiresIn. Refreshing swaps in a new access token under the
 * same refresh token. Every revoke path removes entries from all three maps and lowers
 * tokenCounter, so the count stays equal to the live pairs.
 */
package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TokenHandler {

    public record TokenClaims(String userId, String role, long issuedAt, long expiresAt, Map<String, String> custom) {}
    private record TokenOwner(String userId, long issuedAt) {}

    private static final Logger log = LoggerFactory.getLogger(TokenHandler.class);

    private final Map<String, TokenPair> tokenStore = new ConcurrentHashMap<>();
    private final Map<String, String> refreshToAccess = new ConcurrentHashMap<>();
    private final Map<String, TokenOwner> owners = new ConcurrentHashMap<>();
    private final AtomicInteger tokenCounter = new AtomicInteger(0);

    public TokenPair generateTokenPair(String userId) {
        if (userId == null) {
            return null;
        }
        String accessToken = "at_" + UUID.randomUUID().toString().replace("-", "");
        String refreshToken = "rt_" + UUID.randomUUID().toString().replace("-", "");
        // 3_600_000 ms, so a pair issued at t validates until t + 3_600_000.
        long expiresIn = 3600_000L;
        TokenPair pair = new TokenPair(accessToken, refreshToken, expiresIn);
        tokenStore.put(accessToken, pair);
        refreshToAccess.put(refreshToken, accessToken);
        owners.put(accessToken, new TokenOwner(userId, System.currentTimeMillis()));
        tokenCounter.incrementAndGet();
        log.debug("Token pair generated for user: {}", userId);
        return pair;
    }

    public TokenPair refreshAccessToken(String refreshToken) {
        if (refreshToken == null) {
            return null;
        }
        // Only the current access token for this refresh token is found here, because every
        // earlier refresh rewrote this mapping.
        String accessToken = refreshToAccess.get(refreshToken);
        if (accessToken == null) {
            return null;
        }
        TokenPair oldPair = tokenStore.get(accessToken);
        if (oldPair == null) {
            return null;
        }
        TokenPair newPair = new TokenPair(
                "at_" + UUID.randomUUID().toString().replace("-", ""),
                refreshToken,
                3600_000L
        );
        // The old access token stops validating once it is removed, while the refresh token is
        // kept and can be used for later refreshes.
        tokenStore.put(newPair.accessToken(), newPair);
        tokenStore.remove(accessToken);
        // The new access token gets its own hour from now.
        owners.put(newPair.accessToken(),
                new TokenOwner(owners.remove(accessToken).userId(), System.currentTimeMillis()));
        refreshToAccess.put(refreshToken, newPair.accessToken());
        log.debug("Access token refreshed");
        return newPair;
    }

    public boolean validateAccessToken(String token) {
        if (token == null) {
            return false;
        }
        TokenPair pair = tokenStore.get(token);
        if (pair == null) {
            return false;
        }
        TokenOwner owner = owners.get(token);
        // A token needs both its pair and its owner entry. Its lifetime counts from the owner's
        // issue time, so a refreshed token gets a fresh hour.
        return token.equals(pair.accessToken()) && owner != null
                && System.currentTimeMillis() <= owner.issuedAt() + pair.expiresIn();
    }

    public boolean revokeToken(String token) {
        if (token == null) {
            return false;
        }
        TokenPair removed = tokenStore.remove(token);
        if (removed != null) {
            // Dropping the refresh mapping stops the revoked pair from being refreshed.
            refreshToAccess.remove(removed.refreshToken());
            owners.remove(token);
            tokenCounter.decrementAndGet();
            log.debug("Token revoked (value redacted)");
            return true;
        }
        return false;
    }

    public int revokeAllUserTokens(String userId) {
        if (userId == null) {
            return 0;
        }
        int count = 0;
        Iterator<Map.Entry<String, TokenPair>> iterator = tokenStore.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TokenPair> entry = iterator.next();
            TokenOwner owner = owners.get(entry.getKey());
            if (owner == null || !owner.userId().equals(userId)) {
                continue;
            }
            // ConcurrentHashMap's entry-set iterator supports remove, and removing an entry does
            // not disturb the loop.
            iterator.remove();
            owners.remove(entry.getKey());
            refreshToAccess.remove(entry.getValue().refreshToken());
            count++;
        }
        // The counter is lowered once by the total, so with 3 matching tokens it drops by 3.
        tokenCounter.addAndGet(-count);
        return count;
    }

    public int tokenCount() {
        return tokenCounter.get();
    }

    public TokenClaims decodeToken(String token) {
        if (token == null || !tokenStore.containsKey(token)) {
            return null;
        }
        TokenOwner owner = owners.get(token);
        // For a token issued at t, expiresAt is t + 3_600_000.
        long expiresAt = owner.issuedAt() + tokenStore.get(token).expiresIn();
        // The role is always the literal "user", and the custom map holds only the fixed source
        // entry.
        return new TokenClaims(owner.userId(), "user", owner.issuedAt(), expiresAt, Map.of("source", "decode"));
    }
}
