/*
 * The units a metric descriptor can declare for its values.
 */
package com.mivetix.core.monitoring;

public enum MetricUnit {
    RATE,
    COUNT,
    PERCENTAGE,
    MILLISECONDS
}
