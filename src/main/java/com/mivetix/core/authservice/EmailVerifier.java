/*
 * Runs a per-user email verification flow with one-time codes delivered by mail. sendVerification
 * and resendVerification generate a code and mail it, and they store it only after a successful
 * send, so a failed send leaves any earlier code in force. verifyCode consumes the pending code
 * and marks the user verified. verificationStatus reads the maps to report VERIFIED, PENDING or
 * NOT_SENT.
 */
package com.mivetix.core.authservice;

import com.mivetix.common.Mailer;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import jakarta.mail.MessagingException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EmailVerifier {

    private static final Logger log = LoggerFactory.getLogger(EmailVerifier.class);

    private final Map<String, Boolean> verifiedAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> verificationCodes = new ConcurrentHashMap<>();
    private final Map<String, String> emails = new ConcurrentHashMap<>();

    public boolean sendVerification(String userId, String email) {
        if (userId == null || email == null) {
            return false;
        }
        // The code is the first 8 hex characters of a random UUID with dashes removed.
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        if (!mailCode(userId, email, code)) {
            return false;
        }
        // Remembering the address lets resendVerification run with only the user id.
        emails.put(userId, email);
        verificationCodes.put(userId, code);
        log.debug("Verification code sent for user {} (contact and code redacted)", userId);
        return true;
    }

    public boolean verifyCode(String userId, String code) {
        if (userId == null || code == null) {
            return false;
        }
        String storedCode = verificationCodes.get(userId);
        if (storedCode != null && storedCode.equals(code)) {
            verifiedAccounts.put(userId, true);
            // Removing the code makes it single-use: a second verifyCode with the same value
            // returns false.
            verificationCodes.remove(userId);
            log.info("Email verified for user: {}", userId);
            return true;
        }
        return false;
    }

    public boolean isVerified(String userId) {
        if (userId == null) {
            return false;
        }
        return verifiedAccounts.getOrDefault(userId, false);
    }

    public boolean resendVerification(String userId) {
        if (userId == null || !emails.containsKey(userId)) {
            return false;
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        if (!mailCode(userId, emails.get(userId), code)) {
            return false;
        }
        // Overwrites the pending code, so only the most recently mailed code verifies.
        verificationCodes.put(userId, code);
        log.debug("Verification code resent for user {} (code redacted)", userId);
        return true;
    }

    public String verificationStatus(String userId) {
        if (userId == null) {
            return "UNKNOWN";
        }
        // VERIFIED is checked first, so a user who asks for a new code after verifying still
        // reports VERIFIED.
        if (verifiedAccounts.getOrDefault(userId, false)) {
            return "VERIFIED";
        }
        if (verificationCodes.containsKey(userId)) {
            return "PENDING";
        }
        return "NOT_SENT";
    }

    private boolean mailCode(String userId, String email, String code) {
        try {
            Mailer.send(email, "Your verification code", "Your verification code is " + code);
            return true;
        } catch (MessagingException e) {
            // Only the exception's class name is logged, which keeps the address and code out of
            // the log.
            log.error("Verification mail for user {} could not be sent: {}", userId, e.getClass().getSimpleName());
            return false;
        }
    }
}
