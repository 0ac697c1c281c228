/*
 * Checks IdentityManager's issued bearer tokens: a valid token and its scopes, the reasons
 * returned for revoked, unknown and expired tokens, and revoke on an unknown token.
 */
package com.mivetix.core.securityservice;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdentityManagerTest {

    @Test
    void issueValidateAndRevoke() {
        IdentityManager identity = new IdentityManager();
        String token = identity.issueServiceToken("billing");

        AuthVerdict verdict = identity.validateToken(token);
        assertTrue(verdict.valid());
        assertEquals("billing", verdict.subject());
        // A service token carries exactly one scope, "service:" followed by the service name.
        assertEquals(List.of("service:billing"), identity.getTokenInfo(token).scopes());

        assertTrue(identity.revokeToken(token));
        AuthVerdict revoked = identity.validateToken(token);
        assertFalse(revoked.valid());
        assertEquals("Token revoked", revoked.reason());
        // A revoked token still reports its type as bearer.
        assertEquals("bearer", revoked.tokenType());
        assertFalse(identity.revokeToken("unknown"));
        assertEquals("Token not found", identity.validateToken("unknown").reason());
    }

    @Test
    @SuppressWarnings("unchecked")
    void pastExpiryIsExpired() throws ReflectiveOperationException {
        IdentityManager identity = new IdentityManager();
        // issueServiceToken always grants an hour, so an old token is placed in the store directly.
        Field field = IdentityManager.class.getDeclaredField("tokens");
        field.setAccessible(true);
        ((Map<String, TokenInfo>) field.get(identity)).put("old", new TokenInfo("old", "svc", 0, 1, false, List.of()));

        AuthVerdict verdict = identity.validateToken("old");
        assertFalse(verdict.valid());
        assertEquals("Token expired", verdict.reason());
    }
}
