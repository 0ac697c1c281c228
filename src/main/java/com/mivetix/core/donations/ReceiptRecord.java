/*
 * A donation receipt: amount and currency, donor contact, issue time and link.
 */
package com.mivetix.core.donations;

import java.time.Instant;

public record ReceiptRecord(String receiptId, String donationId, String donorEmail, double amount,
                            String currency, Instant issuedAt, String receiptUrl) {}
