/*
 * Tests TokenHandler's token pairs: issuing them, decoding their claims, refreshing, expiry and
 * revocation. The expiry test uses reflection to age a token in the private owners map, because
 * issue times come straight from the clock. That test therefore depends on the field name owners
 * and on its value class having a (String, long) constructor.
 */
package com.mivetix.core.authservice;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenHandlerTest {

    @Test
    void generateRefreshAndDecode() {
        TokenHandler tokens = new TokenHandler();
        TokenPair pair = tokens.generateTokenPair("alice");
        TokenHandler.TokenClaims issued = tokens.decodeToken(pair.accessToken());
        assertEquals("alice", issued.userId());
        // expiresIn is in the same unit as the claims' timestamps, and expiresAt is issuedAt plus
        // that interval.
        assertEquals(issued.issuedAt() + pair.expiresIn(), issued.expiresAt());

        TokenPair refreshed = tokens.refreshAccessToken(pair.refreshToken());
        // Refreshing retires the old access token; only the new one validates.
        assertFalse(tokens.validateAccessToken(pair.accessToken()));
        assertTrue(tokens.validateAccessToken(refreshed.accessToken()));
        TokenHandler.TokenClaims claims = tokens.decodeToken(refreshed.accessToken());
        assertEquals("alice", claims.userId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void accessTokenExpiresAfterAnHourAndRefreshRenewsIt() throws ReflectiveOperationException {
        TokenHandler tokens = new TokenHandler();
        TokenPair pair = tokens.generateTokenPair("alice");
        // Issue times come from the clock, so the token is made an hour old in the owner map.
        Field field = TokenHandler.class.getDeclaredField("owners");
        field.setAccessible(true);
        Map<String, Object> owners = (Map<String, Object>) field.get(tokens);
        // The value class's constructor takes the user id and an issue time in epoch milliseconds.
        Constructor<?> owner = owners.get(pair.accessToken()).getClass().getDeclaredConstructor(String.class, long.class);
        owner.setAccessible(true);
        // Setting the issue time to expiresIn + 1 ms ago puts the token just past its expiry.
        owners.put(pair.accessToken(), owner.newInstance("alice", System.currentTimeMillis() - pair.expiresIn() - 1));

        assertFalse(tokens.validateAccessToken(pair.accessToken()));
        // An expired access token does not block a refresh; its refresh token still issues a new
        // valid pair.
        assertTrue(tokens.validateAccessToken(tokens.refreshAccessToken(pair.refreshToken()).accessToken()));
    }

    @Test
    void revokeOneAndOneUsersTokens() {
        TokenHandler tokens = new TokenHandler();
        TokenPair a1 = tokens.generateTokenPair("alice");
        TokenPair a2 = tokens.generateTokenPair("alice");
        TokenPair b = tokens.generateTokenPair("bob");

        assertTrue(tokens.revokeToken(a1.accessToken()));
        assertFalse(tokens.revokeToken(a1.accessToken()));
        // Revoking an access token also voids its refresh token.
        assertNull(tokens.refreshAccessToken(a1.refreshToken()));

        // The result is 1, not 2, because a1 was already revoked and only a2 is left for alice.
        assertEquals(1, tokens.revokeAllUserTokens("alice"));
        assertFalse(tokens.validateAccessToken(a2.accessToken()));
        assertTrue(tokens.validateAccessToken(b.accessToken()));
        assertEquals("bob", tokens.decodeToken(b.accessToken()).userId());
        assertEquals(1, tokens.tokenCount());
        assertNull(tokens.decodeToken(a2.accessToken()));
        // A null user id gives no pair rather than an exception.
        assertNull(tokens.generateTokenPair(null));
    }
}
