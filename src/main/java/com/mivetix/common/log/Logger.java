/*
 * Wraps a java.util.logging logger, mapping debug, info, warn and error to FINE, INFO, WARNING and
 * SEVERE.
 */
package com.mivetix.common.log;

import java.util.logging.Level;

/**
 * Logs through java.util.logging; messages use {} placeholders filled in order.
 */
public final class Logger {

    private final java.util.logging.Logger delegate;

    /**
     * Package-private, so instances come only from LoggerFactory in this package.
     */
    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, null, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, null, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, null, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, null, message, args);
    }

    public void error(Throwable thrown, String message, Object... args) {
        log(Level.SEVERE, thrown, message, args);
    }

    private void log(Level level, Throwable thrown, String message, Object[] args) {
        // Skips formatting when the level is filtered out, so a disabled debug call costs only
        // this check.
        if (delegate.isLoggable(level)) {
            delegate.logp(level, delegate.getName(), null, format(message, args), thrown);
        }
    }

    /**
     * Fills placeholders left to right and stops when it runs out of either. format("a {} b {}",
     * [1]) gives "a 1 b {}", format("x", [1, 2]) gives "x", and a null argument prints as null.
     */
    static String format(String message, Object[] args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(message, from, at).append(arg);
            from = at + 2;
        }
        return out.append(message.substring(from)).toString();
    }
}
