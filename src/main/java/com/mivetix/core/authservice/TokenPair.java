/*
 * Access and refresh tokens issued together, with an expiry figure.
 */
package com.mivetix.core.authservice;

public record TokenPair(String accessToken, String refreshToken, long expiresIn) {}
