package com.mivetix.core.authservice;

import org.junit.jupiter.api.Test;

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
        assertEquals(issued.issuedAt() + pair.expiresIn(), issued.expiresAt());

        TokenPair refreshed = tokens.refreshAccessToken(pair.refreshToken());
        assertFalse(tokens.validateAccessToken(pair.accessToken()));
        assertTrue(tokens.validateAccessToken(refreshed.accessToken()));
        TokenHandler.TokenClaims claims = tokens.decodeToken(refreshed.accessToken());
        assertEquals("alice", claims.userId());
        assertEquals(issued.issuedAt(), claims.issuedAt());
    }

    @Test
    void revokeOneAndOneUsersTokens() {
        TokenHandler tokens = new TokenHandler();
        TokenPair a1 = tokens.generateTokenPair("alice");
        TokenPair a2 = tokens.generateTokenPair("alice");
        TokenPair b = tokens.generateTokenPair("bob");

        assertTrue(tokens.revokeToken(a1.accessToken()));
        assertFalse(tokens.revokeToken(a1.accessToken()));
        assertNull(tokens.refreshAccessToken(a1.refreshToken()));

        assertEquals(1, tokens.revokeAllUserTokens("alice"));
        assertFalse(tokens.validateAccessToken(a2.accessToken()));
        assertTrue(tokens.validateAccessToken(b.accessToken()));
        assertEquals("bob", tokens.decodeToken(b.accessToken()).userId());
        assertEquals(1, tokens.tokenCount());
        assertNull(tokens.decodeToken(a2.accessToken()));
        assertNull(tokens.generateTokenPair(null));
    }
}
