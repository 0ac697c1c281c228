/*
 * Turns metric maps, histograms, gauges and a performance snapshot into JSON text, writes such
 * text to files, and runs a format-specific export that only logs at debug level. export sets a
 * volatile exporting flag for the length of the dispatch, which isExporting reports, and clears it
 * in a finally block even when a step throws. Gson is built with HTML escaping off, so characters
 * such as < and & are written as-is. The preferred format is only stored and returned; export uses
 * the format passed to it.
 */
package com.mivetix.core.monitoring;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

public class ExportManager {

    private static final Logger log = LoggerFactory.getLogger(ExportManager.class);
    private volatile boolean exporting = false;
    private volatile ExportFormat preferredFormat = ExportFormat.JSON;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * data and format must be non-null: a null format makes the switch throw NullPointerException,
     * and every branch reads data, though the flag is still cleared by the finally.
     */
    public void export(Map<String, Double> data, ExportFormat format) {
        exporting = true;
        try {
            switch (format) {
                case JSON -> exportJson(data);
                case CSV -> exportCsv(data);
                case DATABASE -> exportDatabase(data);
                case CLOUD -> exportCloud(data);
                case ENTERPRISE -> exportEnterprise(data);
            }
            // Logged only when the chosen branch returns without throwing.
            log.info("Export completed in format: {}", format);
        } finally {
            exporting = false;
        }
    }

    /**
     * Render a flat metric map as a timestamped JSON string.
     */
    public String exportJsonString(Map<String, Double> data) {
        JsonObject root = new JsonObject();
        // Instant.toString gives an ISO-8601 UTC time; data {cpu=0.5} yields an object with
        // timestamp and metrics {"cpu":0.5}, and null data an empty metrics object.
        root.addProperty("timestamp", Instant.now().toString());
        JsonObject metrics = new JsonObject();
        if (data != null) {
            data.forEach(metrics::addProperty);
        }
        root.add("metrics", metrics);
        return gson.toJson(root);
    }

    /**
     * Render metrics, histograms, gauges and an optional performance snapshot
     * as JSON.
     */
    public String exportMetricsJson(Map<String, Double> metrics,
                                    Map<String, Histogram> histograms,
                                    Map<String, Double> gauges,
                                    PerformanceCounters.PerformanceSnapshot snapshot) {
        JsonObject root = new JsonObject();
        root.addProperty("timestamp", Instant.now().toString());

        JsonObject metricsJson = new JsonObject();
        // Each null map becomes an empty object, so metrics, histograms and gauges are always
        // present, while snapshot appears only when one is given.
        if (metrics != null) metrics.forEach(metricsJson::addProperty);
        root.add("metrics", metricsJson);

        JsonObject histogramsJson = new JsonObject();
        if (histograms != null) {
            // Each Histogram getter locks separately, so with concurrent records the fields can
            // come from different moments; percentiles interpolate over the retained samples, and
            // bucket keys are range labels such as "(8,16.7]".
            histograms.forEach((id, h) -> {
                JsonObject obj = new JsonObject();
                obj.addProperty("count", h.count());
                obj.addProperty("sum", h.sum());
                obj.addProperty("min", h.min());
                obj.addProperty("max", h.max());
                obj.addProperty("mean", h.mean());
                obj.addProperty("p50", h.percentile(50));
                obj.addProperty("p95", h.percentile(95));
                obj.addProperty("p99", h.percentile(99));
                JsonObject buckets = new JsonObject();
                h.bucketSnapshot().forEach(buckets::addProperty);
                obj.add("buckets", buckets);
                histogramsJson.add(id, obj);
            });
        }
        root.add("histograms", histogramsJson);

        JsonObject gaugesJson = new JsonObject();
        if (gauges != null) gauges.forEach(gaugesJson::addProperty);
        root.add("gauges", gaugesJson);

        // toJsonTree serialises the snapshot's fields by reflection.
        if (snapshot != null) root.add("snapshot", gson.toJsonTree(snapshot));

        return gson.toJson(root);
    }

    /** Write the given JSON document to disk, creating parent directories. */
    public void exportToFile(Path path, String json) throws IOException {
        if (path == null) throw new IllegalArgumentException("path must not be null");
        Path parent = path.getParent();
        // A bare file name has no parent, so nothing is created and the file lands in the working
        // directory.
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Null json is written as "{}"; writeString's default options create the file or truncate
        // an existing one.
        Files.writeString(path, json != null ? json : "{}",
                StandardCharsets.UTF_8);
    }

    public void setPreferredFormat(ExportFormat format) {
        this.preferredFormat = format;
    }

    public ExportFormat preferredFormat() {
        return preferredFormat;
    }

    public boolean isExporting() { return exporting; }

    private void exportCsv(Map<String, Double> data) {
        // For {a=1.5} this builds "metric_id,value\na,1.5\n"; keys are written unquoted.
        StringBuilder sb = new StringBuilder("metric_id,value\n");
        data.forEach((k, v) -> sb.append(k).append(",").append(v).append("\n"));
        log.debug("CSV export: \n{}", sb);
    }

    private void exportJson(Map<String, Double> data) {
        StringBuilder sb = new StringBuilder("{");
        // For {a=1.0, b=2.0} this builds {"a":1.0,"b":2.0, and the next step trims the trailing
        // comma; an empty map skips the trim and gives {}.
        data.forEach((k, v) -> sb.append("\"").append(k).append("\":").append(v).append(","));
        if (!data.isEmpty()) sb.setLength(sb.length() - 1);
        sb.append("}");
        log.debug("JSON export: {}", sb);
    }

    /**
     * Only the metric count is logged; no data leaves the process.
     */
    private void exportDatabase(Map<String, Double> data) {
        log.debug("Database export of {} metrics", data.size());
    }

    private void exportCloud(Map<String, Double> data) {
        log.debug("Cloud export of {} metrics", data.size());
    }

    private void exportEnterprise(Map<String, Double> data) {
        log.debug("Enterprise export of {} metrics", data.size());
    }
}
