/*
 * Sends donation receipts through ReceiptService to an in-process GreenMail SMTP server. The
 * service is pointed at that server with the mail.smtp.host, mail.smtp.port and mail.from system
 * properties. Those properties are JVM-wide, so each test sets them itself and they are cleared
 * after every test.
 */
package com.mivetix.core.donations;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReceiptMailTest {

    /**
     * A dynamic port avoids clashing with anything already bound to a fixed SMTP port.
     */
    @RegisterExtension
    static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @AfterEach
    void clearMailSettings() {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("mail.from");
    }

    private static void pointMailAt(int port) {
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(port));
        System.setProperty("mail.from", "receipts@test.example");
    }

    @Test
    void receiptReachesTheDonor() throws Exception {
        pointMailAt(smtp.getSmtp().getPort());
        ReceiptService receipts = new ReceiptService();
        ReceiptRecord receipt = receipts.generateReceipt("don-1", "donor@test.example", 12.5, "EUR");

        assertTrue(receipts.sendReceiptEmail(receipt.receiptId()));
        // An unknown receipt id returns false and sends nothing, leaving exactly one received
        // message.
        assertFalse(receipts.sendReceiptEmail("unknown"));
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("donor@test.example", received[0].getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(received[0]);
        // The body must carry the amount and currency as 12.5 EUR, plus the receipt URL.
        assertTrue(body.contains("12.5 EUR"));
        assertTrue(body.contains(receipt.receiptUrl()));
    }

    @Test
    void noServerMeansNotSent() throws Exception {
        // Binds a free port and closes it again, so nothing listens there when the send is tried.
        // The send must then return false instead of throwing.
        try (ServerSocket socket = new ServerSocket(0)) {
            pointMailAt(socket.getLocalPort());
        }
        ReceiptService receipts = new ReceiptService();
        ReceiptRecord receipt = receipts.generateReceipt("don-2", "donor@test.example", 5, "USD");
        assertFalse(receipts.sendReceiptEmail(receipt.receiptId()));
    }
}
