/*
 * One collected value of a metric, with its namespace, tags and collection time.
 */
package com.mivetix.core.monitoring;

import java.time.Instant;
import java.util.Map;

public record MetricSample(String metricId, String namespace, double value, Map<String, String> tags,
                           Instant timestamp) {}
