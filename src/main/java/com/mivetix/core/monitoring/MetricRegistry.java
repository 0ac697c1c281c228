/*
 * Holds metric descriptors by id. Registering an id again replaces the earlier descriptor, and
 * getAll returns an unmodifiable copy in no fixed order.
 */
package com.mivetix.core.monitoring;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registered metric descriptors by metric id. */
public class MetricRegistry {

    private final Map<String, MetricDescriptor> descriptors = new ConcurrentHashMap<>();

    public void register(MetricDescriptor descriptor) {
        descriptors.put(descriptor.metricId(), descriptor);
    }

    /** The descriptor, or null when the metric is unknown. */
    public MetricDescriptor get(String metricId) {
        return descriptors.get(metricId);
    }

    public List<MetricDescriptor> getAll() {
        return List.copyOf(descriptors.values());
    }
}
