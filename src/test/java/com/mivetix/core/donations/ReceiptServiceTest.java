/*
 * Checks ReceiptService lookups by receipt id and by donation id, with null for unknown ids.
 */
package com.mivetix.core.donations;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ReceiptServiceTest {

    @Test
    void generateAndLookUpByReceiptAndDonation() {
        ReceiptService receipts = new ReceiptService();
        ReceiptRecord first = receipts.generateReceipt("don-1", "d@app.example", 12.5, "EUR");
        ReceiptRecord second = receipts.generateReceipt("don-1", "d@app.example", 12.5, "EUR");

        assertEquals(first, receipts.getReceipt(first.receiptId()));
        // Both receipts are for don-1: each stays reachable by its own id, and the donation lookup
        // returns the later one.
        assertEquals(second, receipts.getDonationReceipt("don-1"));
        assertEquals(12.5, second.amount());
        assertNull(receipts.getDonationReceipt("don-2"));
        assertNull(receipts.getReceipt("unknown"));
    }
}
