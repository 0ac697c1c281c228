/*
 * The five export targets that a monitoring export can be asked for.
 */
package com.mivetix.core.monitoring;

public enum ExportFormat {
    JSON,
    CSV,
    DATABASE,
    CLOUD,
    ENTERPRISE
}
