/*
 * Static helper that builds one MIME text message per call and hands it to JavaMail for delivery.
 */
package com.mivetix.common;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends plain-text mail over SMTP. The server comes from the {@code mail.smtp.host} and
 * {@code mail.smtp.port} system properties (localhost:25 when unset), the sender from {@code mail.from}.
 */
public final class Mailer {

    private Mailer() {
    }

    public static void send(String to, String subject, String text) throws MessagingException {
        // System properties are read on every send, so a change to the SMTP host or port takes
        // effect on the next message.
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setFrom();
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject);
        message.setText(text);
        Transport.send(message);
    }
}
