/*
 * Describes one metric: its identity, unit, collector, interval, aggregation, retention, tags and
 * version.
 */
package com.mivetix.core.monitoring;

import java.util.Map;

public record MetricDescriptor(String metricId, String namespace, MetricUnit unit, String description,
                               String collectorName, long intervalMs, AggregationType aggregation,
                               long retentionMs, Map<String, String> tags, int version) {}
