/*
 * Covers Authenticator's token flow. A token made for a registered account authenticates and
 * resolves to that account's details until it is revoked. Blank, unknown, unregistered-account and
 * malformed inputs are all rejected with no exception.
 */
package com.mivetix.core.apigateway;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthenticatorTest {

    @Test
    void tokenAuthenticatesItsAccountUntilRevoked() {
        Authenticator auth = new Authenticator();
        auth.registerAccount("u1", "alice", "alice@app.example", true);
        String token = auth.createToken("u1");

        Authenticator.AuthResult result = auth.authenticate(token);
        assertTrue(result.authenticated());
        assertEquals("u1", result.userId());
        // validateHeroAccount resolves the token to the registered account, and it returns null
        // once the token is revoked.
        assertEquals("alice", auth.validateHeroAccount(token).username());

        auth.revokeToken(token);
        assertFalse(auth.authenticate(token).authenticated());
        assertNull(auth.validateHeroAccount(token));
    }

    @Test
    void rejectsMissingAndUnknownTokens() {
        Authenticator auth = new Authenticator();
        // A token of only whitespace counts as missing, not as invalid.
        assertEquals("Token is required", auth.authenticate(" ").message());
        assertEquals("Invalid or expired token", auth.authenticate("tok_x").message());
        // A token can be issued for an id that was never registered, but it resolves to no
        // account.
        assertNull(auth.validateHeroAccount(auth.createToken("no-such-account")));
        // On a fresh Authenticator, neither a long nor a short jwt_ string is accepted.
        assertFalse(auth.validateJwt("jwt_abcdefgh"));
        assertFalse(auth.validateJwt("jwt_short"));
    }
}
