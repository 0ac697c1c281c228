/*
 * Keeps five running figures per metric and works out the aggregate only on read. A change to a
 * metric's aggregation type therefore also applies to samples already taken.
 */
package com.mivetix.core.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Folds each metric's samples into one aggregate, by its descriptor's {@link AggregationType}. */
public class AggregationEngine {

    private final MetricRegistry registry;
    private final Map<String, double[]> totals = new ConcurrentHashMap<>(); // count, sum, min, max, last

    public AggregationEngine(MetricRegistry registry) {
        this.registry = registry;
    }

    public void aggregate(MetricSample sample) {
        // compute runs atomically per key, so every one of several concurrent samples for a metric
        // is counted; each update builds a fresh array.
        totals.compute(sample.metricId(), (id, t) -> {
            double v = sample.value();
            if (t == null) return new double[]{1, v, v, v, v};
            return new double[]{t[0] + 1, t[1] + v, Math.min(t[2], v), Math.max(t[3], v), v};
        });
    }

    /** The metric's aggregate, or null before its first sample. */
    public Double aggregateOf(String metricId) {
        double[] t = totals.get(metricId);
        if (t == null) return null;
        MetricDescriptor descriptor = registry.get(metricId);
        // A metric with no descriptor is averaged: samples 2, 6 and 4 give count 3, sum 12 and an
        // average of 4.
        AggregationType type = descriptor != null ? descriptor.aggregation() : AggregationType.AVERAGE;
        return switch (type) {
            case AVERAGE -> t[1] / t[0];
            case SUM -> t[1];
            case MIN -> t[2];
            case MAX -> t[3];
            case COUNT -> t[0];
            case LAST -> t[4];
        };
    }
}
