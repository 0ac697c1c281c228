package com.mivetix.core.monitoring;

/**
 * Raises an alert when a sample of {@code metricId} compares with {@code threshold} by
 * {@code operator} ("&lt;" or "&gt;"), at most once per {@code cooldownMs}.
 */
public record AlertRule(String ruleId, String metricId, AlertSeverity severity, double threshold,
                        String operator, long cooldownMs, String channel) {}
