/*
 * The result of checking a token: validity, subject, token type, expiry and reason.
 */
package com.mivetix.core.securityservice;

public record AuthVerdict(boolean valid, String subject, String tokenType, long expiresAt, String reason) {}
