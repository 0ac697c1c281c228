/*
 * Five ranked priorities, each paired with an event bus severity; isAtLeast compares ranks and
 * fromSeverity maps a severity back to a priority.
 */
package com.mivetix.core.notification;

/**
 * Ranked notification priorities, each mapped to an event bus severity.
 *
 * <p>Higher ranks rank above lower ones (critical > error > warning >
 * success > info).</p>
 */
public enum NotificationPriority {
    INFO(1, NotificationEventBus.Severity.NORMAL),
    SUCCESS(2, NotificationEventBus.Severity.LOW),
    WARNING(3, NotificationEventBus.Severity.HIGH),
    ERROR(4, NotificationEventBus.Severity.ERROR),
    CRITICAL(5, NotificationEventBus.Severity.CRITICAL);

    private final int rank;
    private final NotificationEventBus.Severity severity;

    NotificationPriority(int rank, NotificationEventBus.Severity severity) {
        this.rank = rank;
        this.severity = severity;
    }

    public int rank() {
        return rank;
    }

    public NotificationEventBus.Severity severity() {
        return severity;
    }

    public boolean isAtLeast(NotificationPriority other) {
        // Compares ranks only: WARNING (3) is at least SUCCESS (2) but not ERROR (4).
        return rank >= other.rank;
    }

    public static NotificationPriority fromSeverity(NotificationEventBus.Severity severity) {
        // Null and any severity without its own case, such as NORMAL, map to INFO, so
        // fromSeverity(p.severity()) returns p for every one of the five priorities.
        if (severity == null) {
            return INFO;
        }
        return switch (severity) {
            case CRITICAL -> CRITICAL;
            case ERROR -> ERROR;
            case HIGH -> WARNING;
            case LOW -> SUCCESS;
            default -> INFO;
        };
    }
}
