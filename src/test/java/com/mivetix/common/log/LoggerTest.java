/*
 * Checks the Logger wrapper against java.util.logging. A capturing Handler is attached to the JUL
 * logger named after this class, so records sent through LoggerFactory's logger land in a list.
 * The test then checks each record's level, the filled-in message and the attached throwable.
 */
package com.mivetix.common.log;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class LoggerTest {

    @Test
    void fillsPlaceholdersInOrderAndPassesTheThrowable() {
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger(LoggerTest.class.getName());
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        jul.addHandler(handler);
        // JUL's default threshold would drop FINE records, so the level is opened to ALL before
        // the debug call.
        jul.setLevel(Level.ALL);
        try {
            Logger log = LoggerFactory.getLogger(LoggerTest.class);
            IllegalStateException failure = new IllegalStateException("boom");
            // The message has three placeholders but only two arguments. The extra {} must stay as
            // literal text rather than fail, and debug must map to Level.FINE.
            log.debug("{} of {} done, {}", 1, 2);
            // The throwable comes before the format string. It must reach the record's thrown
            // field and not be used as a placeholder argument.
            log.error(failure, "failed: {}", "save");

            assertEquals(Level.FINE, records.get(0).getLevel());
            assertEquals("1 of 2 done, {}", records.get(0).getMessage());
            assertEquals(Level.SEVERE, records.get(1).getLevel());
            assertEquals("failed: save", records.get(1).getMessage());
            assertSame(failure, records.get(1).getThrown());
        } finally {
            // JUL loggers are global and outlive this test, so the handler is removed even when an
            // assertion fails.
            jul.removeHandler(handler);
        }
    }
}
