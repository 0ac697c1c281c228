/*
 * Routes metric data through a fixed pipeline: a metric must be registered first, after which each
 * recorded value is looked up by ID and turned into a sample by the collector using the
 * descriptor's namespace and tags. That sample is then aggregated and checked against alert rules,
 * in that order. Exports snapshot every registered metric through the collector and pass the
 * result to the export manager, either in a chosen format or as a JSON string. Collector on/off
 * flags live in a separate concurrent map that no other method here reads.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Top-level metrics pipeline facade. Wires {@link MetricRegistry},
 * {@link MetricCollector}, {@link AggregationEngine}, {@link AlertManager}, and
 * {@link ExportManager} into a single manager.
 */
public class MetricsManager {

    private static final Logger log = LoggerFactory.getLogger(MetricsManager.class);

    private final MetricRegistry registry;
    private final MetricCollector collector;
    private final AggregationEngine aggregationEngine;
    private final AlertManager alertManager;
    private final ExportManager exportManager;
    /**
     * Flags keyed by collector name; a name that was never started or stopped reads as inactive.
     */
    private final Map<String, Boolean> collectorStates = new ConcurrentHashMap<>();

    public MetricsManager(MetricRegistry registry, MetricCollector collector,
                          AggregationEngine aggregationEngine, AlertManager alertManager,
                          ExportManager exportManager) {
        this.registry = registry;
        this.collector = collector;
        this.aggregationEngine = aggregationEngine;
        this.alertManager = alertManager;
        this.exportManager = exportManager;
    }

    public void registerMetric(MetricDescriptor descriptor) {
        registry.register(descriptor);
        log.info("Metric registered: {} in namespace {}", descriptor.metricId(), descriptor.namespace());
    }

    public void recordSample(String metricId, double value) {
        var desc = registry.get(metricId);
        // Samples for unregistered IDs are dropped with a warning instead of throwing, so
        // registration has to happen before recording.
        if (desc == null) {
            log.warn("Unknown metric: {}", metricId);
            return;
        }
        var sample = collector.collect(metricId, desc.namespace(), value, desc.tags());
        // Aggregation runs before alert evaluation, and both receive the same sample object.
        aggregationEngine.aggregate(sample);
        alertManager.evaluate(sample);
        log.debug("Sample recorded for {}: {}", metricId, value);
    }

    public void startCollector(String collectorName) {
        collectorStates.put(collectorName, true);
        log.info("Collector started: {}", collectorName);
    }

    public void stopCollector(String collectorName) {
        collectorStates.put(collectorName, false);
        log.info("Collector stopped: {}", collectorName);
    }

    public boolean isCollectorActive(String collectorName) {
        return collectorStates.getOrDefault(collectorName, false);
    }

    public void exportAll(ExportFormat format) {
        // Snapshots cover the metrics registered at the moment of the call; anything registered
        // later only appears in the next export.
        var snapshots = collector.snapshotAll(registry.getAll());
        exportManager.export(snapshots, format);
        log.info("Exported {} metrics in format {}", snapshots.size(), format);
    }

    public String exportJson() {
        var snapshots = collector.snapshotAll(registry.getAll());
        return exportManager.exportJsonString(snapshots);
    }

    public MetricRegistry registry() { return registry; }
    public AggregationEngine aggregationEngine() { return aggregationEngine; }
    public AlertManager alertManager() { return alertManager; }
    public ExportManager exportManager() { return exportManager; }
}
