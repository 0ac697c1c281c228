/*
 * Keeps donation receipts in memory and emails them to donors. generateReceipt fills two maps, one
 * from receipt id to record and one from donation id to receipt id, which getReceipt,
 * getDonationReceipt and sendReceiptEmail then read, so a receipt must be generated before it can
 * be looked up or mailed.
 */
package com.mivetix.core.donations;

import com.mivetix.common.Mailer;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import jakarta.mail.MessagingException;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReceiptService {

    private static final Logger log = LoggerFactory.getLogger(ReceiptService.class);

    private final Map<String, ReceiptRecord> receipts = new ConcurrentHashMap<>();
    private final Map<String, String> donationReceipts = new ConcurrentHashMap<>();

    /**
     * Each call draws a fresh random id, so two calls for one donation store two receipts; the
     * donation index then points at the newer one while the older stays reachable by its own id.
     * donationId must be non-null because ConcurrentHashMap rejects null keys.
     */
    public ReceiptRecord generateReceipt(String donationId, String donorEmail, double amount, String currency) {
        String receiptId = UUID.randomUUID().toString();
        String receiptUrl = "https://donations.example/receipts/" + receiptId;
        ReceiptRecord record = new ReceiptRecord(receiptId, donationId, donorEmail, amount, currency, Instant.now(), receiptUrl);
        // The record is stored before the donation index points at it, so a lookup by donation
        // never finds a receipt id whose record is absent.
        receipts.put(receiptId, record);
        donationReceipts.put(donationId, receiptId);
        log.info("Receipt {} generated for donation {}", receiptId, donationId);
        return record;
    }

    public ReceiptRecord getReceipt(String receiptId) {
        return receipts.get(receiptId);
    }

    /**
     * Two-step lookup: donation id to receipt id, then receipt id to record; null when the
     * donation has no receipt.
     */
    public ReceiptRecord getDonationReceipt(String donationId) {
        String receiptId = donationReceipts.get(donationId);
        if (receiptId == null) return null;
        return receipts.get(receiptId);
    }

    /**
     * Returns false when the receipt id is unknown or the mail could not be sent.
     */
    public boolean sendReceiptEmail(String receiptId) {
        ReceiptRecord receipt = receipts.get(receiptId);
        if (receipt == null) return false;
        try {
            Mailer.send(receipt.donorEmail(), "Donation receipt " + receipt.receiptId(),
                    "Receipt: " + receipt.receiptId() + "\nDonation: " + receipt.donationId()
                            + "\nAmount: " + receipt.amount() + " " + receipt.currency()
                            + "\nReceipt URL: " + receipt.receiptUrl());
        } catch (MessagingException e) {
            // Only the exception's class name is logged, so neither the donor address nor the
            // exception message reaches the log.
            log.error("Receipt {} could not be emailed to the donor (address redacted): {}", receiptId,
                    e.getClass().getSimpleName());
            return false;
        }
        log.info("Receipt {} emailed to the donor (address redacted)", receiptId);
        return true;
    }
}
