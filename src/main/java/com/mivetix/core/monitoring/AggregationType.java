/*
 * Six aggregation modes, applied when an aggregate is read.
 */
package com.mivetix.core.monitoring;

/** How the samples of a metric fold into its aggregate. */
public enum AggregationType {
    AVERAGE,
    SUM,
    MIN,
    MAX,
    COUNT,
    LAST
}
