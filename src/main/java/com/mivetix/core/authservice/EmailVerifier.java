package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EmailVerifier {

    private static final Logger log = LoggerFactory.getLogger(EmailVerifier.class);

    private final Map<String, Boolean> verifiedAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> verificationCodes = new ConcurrentHashMap<>();

    public boolean sendVerification(String userId, String email) {
        if (userId == null || email == null) {
            return false;
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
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
        if (userId == null) {
            return false;
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        verificationCodes.put(userId, code);
        log.debug("Verification code resent for user {} (code redacted)", userId);
        return true;
    }

    public String verificationStatus(String userId) {
        if (userId == null) {
            return "UNKNOWN";
        }
        if (verifiedAccounts.getOrDefault(userId, false)) {
            return "VERIFIED";
        }
        if (verificationCodes.containsKey(userId)) {
            return "PENDING";
        }
        return "NOT_SENT";
    }
}
