/*
 * Two alert severity levels, with WARNING declared before CRITICAL.
 */
package com.mivetix.core.monitoring;

public enum AlertSeverity {
    WARNING,
    CRITICAL
}
