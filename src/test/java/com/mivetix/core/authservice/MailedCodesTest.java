/*
 * Runs EmailVerifier and PasswordResetHandler against an in-process GreenMail SMTP server. System
 * properties set before each test point the mail senders at that server, and they are cleared
 * afterwards so no setting leaks into other tests. Codes and tokens are read back out of the mail
 * bodies, the way a user would get them. The last test points at a port with nothing listening, to
 * check that a failed send leaves no usable state.
 */
package com.mivetix.core.authservice;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailedCodesTest {

    /**
     * A dynamic port avoids clashing with anything already bound on the fixed test port.
     */
    @RegisterExtension
    static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void pointMailAtTestServer() {
        // The senders take their host, port and from-address from these properties.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        System.setProperty("mail.from", "noreply@test.example");
    }

    @AfterEach
    void clearMailSettings() {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("mail.from");
    }

    private static String lastMailed(String pattern) {
        MimeMessage[] received = smtp.getReceivedMessages();
        // Uses the newest message, because a resend appends a second mail. At least one mail must
        // have arrived; group 1 of the pattern is the value returned.
        Matcher matcher = Pattern.compile(pattern).matcher(GreenMailUtil.getBody(received[received.length - 1]));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    void mailedCodeVerifiesAndResendReplacesIt() throws Exception {
        EmailVerifier verifier = new EmailVerifier();
        // Resend has nothing to work with before a first send, because no address is known for u1
        // yet.
        assertFalse(verifier.resendVerification("u1"));
        assertTrue(verifier.sendVerification("u1", "alice@test.example"));
        String first = lastMailed("code is (\\w+)");
        assertEquals("alice@test.example", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());

        assertTrue(verifier.resendVerification("u1"));
        assertEquals(2, smtp.getReceivedMessages().length);
        String second = lastMailed("code is (\\w+)");
        // The resend replaced the first code, so only the second one verifies.
        assertFalse(verifier.verifyCode("u1", first));
        assertTrue(verifier.verifyCode("u1", second));
        assertTrue(verifier.isVerified("u1"));
    }

    @Test
    void mailedResetTokenWorksOnce() {
        PasswordResetHandler handler = new PasswordResetHandler();
        handler.addUserEmail("u2", "bob@test.example");
        assertEquals("Email not found", handler.requestReset("nobody@test.example").message());

        assertTrue(handler.requestReset("bob@test.example").sent());
        String token = lastMailed("token is (\\w+)");
        assertTrue(handler.validateResetToken(token));
        assertTrue(handler.resetPassword(token, "secret123"));
        // A reset token works once; reusing it fails.
        assertFalse(handler.resetPassword(token, "secret456"));
    }

    @Test
    void noServerMeansNotSent() throws Exception {
        // Binding port 0 takes a free port, and closing the socket leaves that port with nothing
        // listening, so any send fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("mail.smtp.port", String.valueOf(socket.getLocalPort()));
        }
        EmailVerifier verifier = new EmailVerifier();
        assertFalse(verifier.sendVerification("u3", "carol@test.example"));
        // A send that fails is reported as NOT_SENT instead of throwing.
        assertEquals("NOT_SENT", verifier.verificationStatus("u3"));

        PasswordResetHandler handler = new PasswordResetHandler();
        handler.addUserEmail("u3", "carol@test.example");
        PasswordResetHandler.ResetRequestResult result = handler.requestReset("carol@test.example");
        assertFalse(result.sent());
        // A reset whose mail could not be sent leaves no pending request behind.
        assertTrue(handler.getResetRequests("carol@test.example").isEmpty());
    }
}
