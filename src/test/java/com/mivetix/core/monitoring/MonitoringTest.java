/*
 * Drives the monitoring pieces: samples recorded through MetricsManager flow into aggregation,
 * alert evaluation and JSON export. Gauges, histograms, performance counters and performance
 * alerts are checked on their own. The manager and AggregationEngine share one MetricRegistry, so
 * the engine knows the metrics registered through the manager. JUnit makes a fresh instance per
 * test, so each test starts with empty registries and no alerts.
 */
package com.mivetix.core.monitoring;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitoringTest {

    private final MetricRegistry registry = new MetricRegistry();
    private final AlertManager alerts = new AlertManager();
    private final MetricsManager metrics = new MetricsManager(registry, new MetricCollector(),
            new AggregationEngine(registry), alerts, new ExportManager());

    private void register(String id, AggregationType aggregation) {
        metrics.registerMetric(new MetricDescriptor(id, "test", MetricUnit.COUNT, id, "test", 1000L,
                aggregation, 60_000L, Map.of(), 1));
    }

    @Test
    void metricsPipeline() {
        register("queue", AggregationType.AVERAGE);
        register("errors", AggregationType.MAX);
        // Raises queue.high when a queue sample exceeds 10.
        alerts.addRule(new AlertRule("queue.high", "queue", AlertSeverity.CRITICAL, 10, ">", 60_000, "log"));

        metrics.recordSample("queue", 4);
        metrics.recordSample("queue", 20);
        metrics.recordSample("queue", 30);
        metrics.recordSample("errors", 2);
        metrics.recordSample("errors", 1);
        // ghost was never registered, so its sample gets no aggregate and no exported value.
        metrics.recordSample("ghost", 99);

        // AVERAGE of 4, 20 and 30 is 54 / 3 = 18, and MAX of 2 and 1 is 2.
        assertEquals(18.0, metrics.aggregationEngine().aggregateOf("queue"));
        assertEquals(2.0, metrics.aggregationEngine().aggregateOf("errors"));
        assertNull(metrics.aggregationEngine().aggregateOf("ghost"));
        List<Alert> active = alerts.getAlerts(AlertState.ACTIVE);
        assertEquals(1, active.size());
        // The alert keeps 20, the first sample over 10, not the later 30.
        assertEquals(20.0, active.get(0).value());

        metrics.recordSample("queue", 5);
        // 5 is back under the threshold, so the alert moves from ACTIVE to RESOLVED.
        assertEquals(1, alerts.getAlerts(AlertState.RESOLVED).size());
        assertTrue(alerts.getAlerts(AlertState.ACTIVE).isEmpty());

        var json = JsonParser.parseString(metrics.exportJson()).getAsJsonObject().getAsJsonObject("metrics");
        // Export carries the latest sample per metric, 5 and 1, not the aggregates.
        assertEquals(5.0, json.get("queue").getAsDouble());
        assertEquals(1.0, json.get("errors").getAsDouble());
        assertFalse(json.has("ghost"));
        for (ExportFormat format : ExportFormat.values()) {
            metrics.exportAll(format);
        }
        assertFalse(metrics.exportManager().isExporting());
    }

    @Test
    void gaugesSampleTheirSource() {
        double[] level = {3};
        GaugeRegistry gauges = new GaugeRegistry();
        gauges.register(new Gauge("level", () -> level[0]));
        gauges.register(Gauge.constant("fixed", 7));
        // lastValues returns stored readings without sampling: 0.0 before any sample, and 3.0
        // after the source has moved to 5.
        assertEquals(0.0, gauges.lastValues().get("level"));
        assertEquals(Map.of("level", 3.0, "fixed", 7.0), gauges.snapshot());
        level[0] = 5;
        assertEquals(3.0, gauges.lastValues().get("level"));
        assertEquals(5.0, gauges.get("level").orElseThrow().value());
        assertEquals(2, gauges.get("level").orElseThrow().sampleCount());
    }

    @Test
    void histogramPercentilesAndBuckets() {
        Histogram histogram = new Histogram("latency", 10.0, 20.0);
        for (double v : new double[]{10, 20, 30, 40}) histogram.record(v);
        // The median of 10, 20, 30 and 40 lies midway between 20 and 30, giving 25.
        assertEquals(25.0, histogram.percentile(50));
        assertEquals(40.0, histogram.percentile(100));
        // Bounds 10 and 20 make three buckets with inclusive upper ends. 10 and 20 land in the
        // first two, and 30 and 40 land in the open top bucket.
        assertEquals(Map.of("(-Inf,10]", 1L, "(10,20]", 1L, "(20,+Inf)", 2L), histogram.bucketSnapshot());
        histogram.reset();
        assertEquals(0, histogram.count());
        // An emptied histogram answers 0.0 for any percentile.
        assertEquals(0.0, histogram.percentile(50));
    }

    @Test
    void performanceCountersFeedTheManager() {
        PerformanceCounters counters = new PerformanceCounters(metrics);
        counters.recordFrameTime(16);
        counters.recordFrameTime(17);
        counters.recordFrameTime(17);
        // A zero frame time is not counted, so three frames average 50 / 3 ≈ 16.67 ms, which is 60
        // fps.
        counters.recordFrameTime(0);
        counters.recordTickTime(40);
        counters.recordMemory(512);
        counters.recordCpu(25);

        PerformanceCounters.PerformanceSnapshot snapshot = counters.snapshot();
        assertEquals(60.0, snapshot.fps(), 0.01);
        assertEquals(3, snapshot.frames());
        assertEquals(1, snapshot.ticks());
        assertTrue(snapshot.isMemoryConstrained(256));
        assertEquals(3, counters.frameTimeHistogram().count());
        assertTrue(counters.sampleSystem().memoryMb() > 0);

        assertEquals(40.0, metrics.aggregationEngine().aggregateOf(PerformanceCounters.METRIC_TICK_MS));
        var exported = JsonParser.parseString(metrics.exportJson()).getAsJsonObject().getAsJsonObject("metrics");
        // There is one exported metric for each of the four kinds of reading recorded above.
        assertEquals(4, exported.size());
    }

    @Test
    void performanceAlertsOnLowFps() {
        PerformanceAlerts perfAlerts = new PerformanceAlerts(alerts);
        perfAlerts.registerDefaults(30, 4096, 50, 90, 60_000);
        PerformanceCounters counters = new PerformanceCounters(metrics);

        // A 100 ms frame is 10 fps, which raises only the low-FPS rule.
        counters.recordFrameTime(100);
        List<Alert> active = perfAlerts.activeAlerts();
        assertEquals(1, active.size());
        assertEquals(PerformanceAlerts.RULE_FPS_LOW, active.get(0).rule().ruleId());
        counters.recordTickTime(80);
        // The 80 ms tick adds a second, critical alert after the FPS one.
        assertEquals(AlertSeverity.CRITICAL, perfAlerts.activeAlerts().get(1).rule().severity());
    }
}
