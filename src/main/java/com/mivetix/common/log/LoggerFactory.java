/*
 * Wraps the JDK logger named after the class in the project's Logger.
 */
package com.mivetix.common.log;

/**
 * Hands out the project's loggers, one per class name.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
