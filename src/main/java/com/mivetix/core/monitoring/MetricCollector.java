/*
 * Records metric values. collect stores each value as the metric's latest and wraps it in a sample
 * stamped with the current time. snapshotAll reads those latest values back for a set of
 * descriptors.
 */
package com.mivetix.core.monitoring;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Turns values into samples and keeps the latest value of each metric. */
public class MetricCollector {

    /**
     * Keyed by metric id alone, so the same id under two namespaces shares one latest value. The
     * map is concurrent, so collect and snapshotAll may run on different threads.
     */
    private final Map<String, Double> latest = new ConcurrentHashMap<>();

    public MetricSample collect(String metricId, String namespace, double value, Map<String, String> tags) {
        latest.put(metricId, value);
        return new MetricSample(metricId, namespace, value, tags, Instant.now());
    }

    /** The latest value of each given metric that has one. */
    public Map<String, Double> snapshotAll(Collection<MetricDescriptor> descriptors) {
        Map<String, Double> snapshot = new LinkedHashMap<>();
        for (MetricDescriptor descriptor : descriptors) {
            Double value = latest.get(descriptor.metricId());
            // Metrics that were never collected are left out rather than reported as zero, and the
            // result keeps the descriptors' order.
            if (value != null) snapshot.put(descriptor.metricId(), value);
        }
        return snapshot;
    }
}
