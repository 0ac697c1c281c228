/*
 * Keeps running performance figures for frame rate, tick time, memory and CPU. When built with a
 * MetricsManager, it forwards each recorded value as a sample under fixed metric IDs that
 * PerformanceAlerts also uses. Frame times feed a histogram and a 120-slot ring buffer whose
 * average gives the current frame rate, while tick, memory and CPU values are kept as the latest
 * reading. sampleSystem pulls memory and load from a ResourceMonitor, records both and returns an
 * immutable snapshot. Gauges read the figures through method references each time they are
 * queried.
 */
package com.mivetix.core.monitoring;

import com.mivetix.core.performance.ResourceMonitor;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance counters pipeline.
 * Tracks frame time, frame rate, tick time, memory, and CPU usage,
 * and feeds metrics into the shared {@link MetricsManager} pipeline.
 */
public class PerformanceCounters {

    /* Metric IDs */
    public static final String METRIC_FPS = "performance.fps";
    public static final String METRIC_MEMORY_MB = "performance.memory.mb";
    public static final String METRIC_CPU_PERCENT = "performance.cpu.percent";
    public static final String METRIC_TICK_MS = "performance.tick.ms";

    private final MetricsManager metricsManager;
    private final ResourceMonitor resourceMonitor;
    private final Histogram frameTimeHistogram;
    private final GaugeRegistry gauges;

    /* Frame rate tracking (ring buffer over a fixed window) */
    private final long[] recentFrameTimes;
    private final AtomicLong totalFrames = new AtomicLong();
    private final AtomicLong totalTicks = new AtomicLong();
    private int frameIndex;
    private int frameSamples;
    private volatile double currentFps;
    private volatile double lastTickMs;
    private volatile double lastMemoryMb;
    private volatile double lastCpuPercent;

    /** Creates counters without a metrics manager. */
    public PerformanceCounters() {
        this(null);
    }

    /**
     * A null manager is allowed: metric registration and sample forwarding are skipped, but every
     * local counter still updates.
     */
    public PerformanceCounters(MetricsManager metricsManager) {
        this.metricsManager = metricsManager;
        this.resourceMonitor = new ResourceMonitor();
        this.frameTimeHistogram = Histogram.frameTimeHistogram();
        this.recentFrameTimes = new long[120];
        this.gauges = new GaugeRegistry();
        this.gauges.register(new Gauge(METRIC_FPS, this::currentFps));
        // Unlike snapshot(), which reports the last recorded memory value, this gauge queries the
        // resource monitor on every read.
        this.gauges.register(new Gauge(METRIC_MEMORY_MB, this::memoryUsedMb));
        this.gauges.register(new Gauge(METRIC_CPU_PERCENT, this::cpuPercent));
        this.gauges.register(new Gauge(METRIC_TICK_MS, this::lastTickTimeMs));
        registerMetrics();
    }

    private void registerMetrics() {
        if (metricsManager == null) return;
        register(METRIC_FPS, MetricUnit.RATE, "Frames per second", AggregationType.AVERAGE);
        register(METRIC_MEMORY_MB, MetricUnit.COUNT, "Heap memory used in megabytes",
                AggregationType.AVERAGE);
        register(METRIC_CPU_PERCENT, MetricUnit.PERCENTAGE, "System CPU load percentage",
                AggregationType.AVERAGE);
        register(METRIC_TICK_MS, MetricUnit.MILLISECONDS, "Client tick time in milliseconds",
                AggregationType.AVERAGE);
    }

    /**
     * Every descriptor uses the namespace "performance" and no tags, and MetricsManager hands both
     * to the collector with each sample.
     */
    private void register(String id, MetricUnit unit, String description, AggregationType aggregation) {
        metricsManager.registerMetric(new MetricDescriptor(
                id, "performance", unit, description, "performance-counters",
                1000L, aggregation, 3_600_000L, Map.of(), 1));
    }

    /** Records a frame time (ms) into the histogram and FPS window. */
    public void recordFrameTime(long frameTimeMs) {
        // Zero or negative times are ignored, so they neither count as a frame nor pull the
        // average down.
        if (frameTimeMs <= 0) return;
        frameTimeHistogram.record(frameTimeMs);
        recentFrameTimes[frameIndex] = frameTimeMs;
        frameIndex = (frameIndex + 1) % recentFrameTimes.length;
        if (frameSamples < recentFrameTimes.length) frameSamples++;
        totalFrames.incrementAndGet();
        currentFps = computeFps();
        recordMetric(METRIC_FPS, currentFps);
    }

    /** Records the client tick time in milliseconds. */
    public void recordTickTime(long tickTimeMs) {
        // Tick times are not filtered, unlike frame times, so zero or negative values are stored
        // and forwarded.
        this.lastTickMs = tickTimeMs;
        totalTicks.incrementAndGet();
        recordMetric(METRIC_TICK_MS, tickTimeMs);
    }

    /** Records current memory usage in megabytes. */
    public void recordMemory(long usedMb) {
        this.lastMemoryMb = usedMb;
        recordMetric(METRIC_MEMORY_MB, usedMb);
    }

    /** Records current CPU usage percentage (0-100). */
    public void recordCpu(double percent) {
        this.lastCpuPercent = percent;
        recordMetric(METRIC_CPU_PERCENT, percent);
    }

    /** Samples live system memory and CPU load, recording both. */
    public PerformanceSnapshot sampleSystem() {
        recordMemory(resourceMonitor.usedMemoryMb());
        recordCpu(computeCpuPercent());
        return snapshot();
    }

    /* ------------------------------------------------------------------ */
    /*  Derived metrics                                                   */
    /* ------------------------------------------------------------------ */

    private double computeFps() {
        long sum = 0;
        // Slots fill from index 0, so before wrap-around the filled slots are exactly 0 to
        // frameSamples-1, and after it all 120 are summed.
        for (int i = 0; i < frameSamples; i++) sum += recentFrameTimes[i];
        // frameSamples is at least 1 here because recordFrameTime increments it first; frames of
        // 16, 17 and 17 ms average 16.67 ms, giving 1000 / 16.67 = 60 fps.
        double avg = (double) sum / frameSamples;
        return avg > 0 ? 1000.0 / avg : 0.0;
    }

    private double computeCpuPercent() {
        double load = resourceMonitor.systemLoadAvg();
        // A negative load is treated as no reading and keeps the last recorded percentage.
        if (load < 0) return lastCpuPercent;
        int processors = Math.max(1, resourceMonitor.availableProcessors());
        // Load is divided by the processor count and clamped to 0–100; a load of 2.0 on 4
        // processors gives 50, while 6.0 on 4 gives 150, clamped to 100.
        return Math.min(100.0, Math.max(0.0, (load * 100.0) / processors));
    }

    /** Current snapshot of all counters. */
    public PerformanceSnapshot snapshot() {
        return new PerformanceSnapshot(currentFps, lastMemoryMb, lastCpuPercent,
                lastTickMs, totalFrames.get(), totalTicks.get());
    }

    /* Accessors */
    public double currentFps() { return currentFps; }
    public double memoryUsedMb() { return resourceMonitor.usedMemoryMb(); }
    public double cpuPercent() {
        // Prefer live sample when available, fall back to last recorded value.
        double live = computeCpuPercent();
        // A live value of exactly 0, such as a zero load, also falls back to the last recorded
        // value.
        return live > 0 ? live : lastCpuPercent;
    }
    public double lastTickTimeMs() { return lastTickMs; }
    public Histogram frameTimeHistogram() { return frameTimeHistogram; }
    public GaugeRegistry gauges() { return gauges; }
    public long frameCount() { return totalFrames.get(); }
    public long tickCount() { return totalTicks.get(); }

    /** Resets all accumulated counters (histogram and FPS window). */
    public void reset() {
        frameTimeHistogram.reset();
        // Zeroing the buffer and both indices restarts the window, so computeFps again sums only
        // freshly filled slots.
        Arrays.fill(recentFrameTimes, 0L);
        frameIndex = 0;
        frameSamples = 0;
        currentFps = 0.0;
        lastTickMs = 0.0;
        lastMemoryMb = 0.0;
        lastCpuPercent = 0.0;
        totalFrames.set(0);
        totalTicks.set(0);
    }

    private void recordMetric(String metricId, double value) {
        if (metricsManager != null) {
            metricsManager.recordSample(metricId, value);
        }
    }

    /**
     * Immutable snapshot of the current performance counters.
     */
    public record PerformanceSnapshot(
            double fps,
            double memoryMb,
            double cpuPercent,
            double tickTimeMs,
            long frames,
            long ticks) {

        public boolean isLowFps(double threshold) {
            // Requires fps above zero so that a snapshot taken before any frame, with fps 0, is
            // not reported as low.
            return fps > 0 && fps < threshold;
        }

        public boolean isMemoryConstrained(double thresholdMb) {
            return memoryMb > thresholdMb;
        }
    }
}
