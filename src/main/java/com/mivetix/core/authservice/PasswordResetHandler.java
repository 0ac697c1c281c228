/*
 * Issues one-hour password reset tokens by mail to addresses known in userEmails and tracks the
 * state of each token. requestReset finds the user by exact address, mails a "reset_" token and
 * records it only after the send succeeds. validateResetToken and resetPassword then accept that
 * token once before its deadline. Records are immutable, so marking a token used replaces its
 * entry. Tokens are never removed, and several unused tokens can be valid for the same address at
 * once.
 */
package com.mivetix.core.authservice;

import com.mivetix.common.Mailer;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import jakarta.mail.MessagingException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PasswordResetHandler {

    public record ResetRequestResult(boolean sent, String message) {}
    public record ResetRequest(String email, String token, long expiresAt, boolean used) {}

    private static final Logger log = LoggerFactory.getLogger(PasswordResetHandler.class);

    private final Map<String, String> userEmails = new ConcurrentHashMap<>();
    private final Map<String, ResetRequest> resetTokens = new ConcurrentHashMap<>();

    public PasswordResetHandler() {
        userEmails.put("user_default", "user@app.example");
    }

    public ResetRequestResult requestReset(String email) {
        if (email == null || email.isBlank()) {
            return new ResetRequestResult(false, "Email is required");
        }
        // A linear scan that matches the address exactly and case-sensitively; if two users share
        // an address, whichever the map yields first is chosen.
        String userId = userEmails.entrySet().stream()
                .filter(e -> email.equals(e.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);

        if (userId == null) {
            return new ResetRequestResult(false, "Email not found");
        }

        String token = "reset_" + UUID.randomUUID().toString().replace("-", "");
        // 3600_000 ms puts the deadline one hour after the request time.
        ResetRequest request = new ResetRequest(email, token, System.currentTimeMillis() + 3600_000L, false);
        try {
            Mailer.send(email, "Password reset", "Your password reset token is " + token
                    + "\nIt is valid for one hour.");
        } catch (MessagingException e) {
            log.error("Password reset mail for {} could not be sent: {}", maskEmail(email), e.getClass().getSimpleName());
            return new ResetRequestResult(false, "Reset email could not be sent");
        }
        // Storing only after the mail went out means a failed send leaves no token that could be
        // redeemed.
        resetTokens.put(token, request);

        log.info("Password reset requested for {}", maskEmail(email));
        return new ResetRequestResult(true, "Reset email sent");
    }

    public boolean validateResetToken(String token) {
        if (token == null) return false;
        ResetRequest request = resetTokens.get(token);
        if (request == null) return false;
        if (request.used()) return false;
        // A token is rejected once the current time is strictly past expiresAt; at exactly
        // expiresAt it still passes.
        if (System.currentTimeMillis() > request.expiresAt()) return false;
        return true;
    }

    public boolean resetPassword(String token, String newPassword) {
        // Passwords shorter than 6 characters are refused before the token is looked up, so such a
        // call leaves the token unused.
        if (token == null || newPassword == null || newPassword.length() < 6) {
            return false;
        }
        if (!validateResetToken(token)) {
            return false;
        }
        ResetRequest request = resetTokens.get(token);
        ResetRequest used = new ResetRequest(request.email(), request.token(), request.expiresAt(), true);
        // Marking the token used makes a second resetPassword with it fail at validateResetToken.
        resetTokens.put(token, used);
        log.info("Password reset completed (token redacted)");
        return true;
    }

    public List<ResetRequest> getResetRequests(String email) {
        // Includes used and expired requests as well as live ones.
        if (email == null) return List.of();
        return resetTokens.values().stream()
                .filter(r -> email.equals(r.email()))
                .collect(Collectors.toUnmodifiableList());
    }

    public void addUserEmail(String userId, String email) {
        if (userId != null && email != null) {
            userEmails.put(userId, email);
        }
    }

    private static String maskEmail(String email) {
        if (email == null || email.isEmpty()) return "-";
        return email.charAt(0) + "***";
    }
}
