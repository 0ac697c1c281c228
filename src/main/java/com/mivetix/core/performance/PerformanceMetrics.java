/*
 * Accumulates a frame count, total frame time and named counters in atomic fields. On request it
 * combines them with readings from the frame-time and resource monitors into an immutable snapshot
 * record.
 */
package com.mivetix.core.performance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects real-time performance metrics for the Hero Client runtime.
 * Tracks frame times, memory usage, render statistics, and custom counters.
 * Thread-safe using atomic operations.
 */
public class PerformanceMetrics {

    private static final Logger log = LoggerFactory.getLogger(PerformanceMetrics.class);

    private final FrameTimeMonitor frameTimeMonitor;
    private final ResourceMonitor resourceMonitor;

    // Custom counters
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    // Render statistics
    private final AtomicLong framesRendered = new AtomicLong();
    /**
     * Sum of every value passed to recordFrame; the snapshot divides it by framesRendered to get
     * the average frame time.
     */
    private final AtomicLong totalFrameTimeNanos = new AtomicLong();

    public PerformanceMetrics(FrameTimeMonitor frameTimeMonitor,
                               ResourceMonitor resourceMonitor) {
        this.frameTimeMonitor = frameTimeMonitor;
        this.resourceMonitor = resourceMonitor;
    }

    /**
     * Record a frame render completion.
     */
    public void recordFrame(long frameTimeNanos) {
        framesRendered.incrementAndGet();
        totalFrameTimeNanos.addAndGet(frameTimeNanos);
    }

    /**
     * Increment a named counter.
     */
    public void increment(String counterName) {
        // computeIfAbsent creates the counter at zero on first use, so the first call leaves it at
        // 1.
        counters.computeIfAbsent(counterName, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Increment a named counter by a delta.
     */
    public void increment(String counterName, long amount) {
        counters.computeIfAbsent(counterName, k -> new AtomicLong()).addAndGet(amount);
    }

    /**
     * Get the current value of a named counter.
     */
    public long getCounter(String counterName) {
        AtomicLong c = counters.get(counterName);
        // An unknown name reads as 0 without creating an entry, exactly like a counter cleared by
        // reset.
        return c != null ? c.get() : 0;
    }

    /**
     * Produce a full performance snapshot.
     */
    public MetricsSnapshot snapshot() {
        float currentFps = frameTimeMonitor.currentFps();
        float avgFps = frameTimeMonitor.averageFps();
        float onePercentLow = frameTimeMonitor.onePercentLow();

        ResourceMonitor.ResourceSnapshot resourceSnap = resourceMonitor.snapshot();

        long frames = framesRendered.get();
        long totalNanos = totalFrameTimeNanos.get();
        // 120 frames totalling 2,000,000,000 ns give 16,666,666.7 ns per frame, reported as about
        // 16.67 ms; with zero frames the division is skipped and 0.0 is reported.
        double avgFrameMs = frames > 0 ? (totalNanos / (double) frames) / 1_000_000.0 : 0.0;

        // Values are read out of the AtomicLongs here, so increments made after this point do not
        // change the snapshot.
        Map<String, Long> counterSnapshot = new ConcurrentHashMap<>();
        counters.forEach((k, v) -> counterSnapshot.put(k, v.get()));

        MetricsSnapshot snap = new MetricsSnapshot(
                currentFps, avgFps, onePercentLow,
                avgFrameMs, frames,
                resourceSnap.usedMemory(), resourceSnap.maxMemory(),
                resourceSnap.memoryPercent(),
                resourceSnap.threadCount(),
                resourceSnap.systemLoad(),
                counterSnapshot
        );

        log.debug("Metrics snapshot: FPS={}, avgFrame={}ms",
                currentFps, avgFrameMs);

        return snap;
    }

    /**
     * Reset all counters and render stats (but keep resource tracking).
     */
    public void reset() {
        framesRendered.set(0);
        totalFrameTimeNanos.set(0);
        counters.clear();
    }

    /**
     * Full snapshot of performance metrics.
     */
    public record MetricsSnapshot(
            float currentFps,
            float averageFps,
            float onePercentLow,
            double averageFrameTimeMs,
            long totalFramesRendered,
            long usedMemoryMb,
            long maxMemoryMb,
            double memoryPercent,
            int threadCount,
            double systemLoad,
            Map<String, Long> counters
    ) {
        public MetricsSnapshot {
            // Map.copyOf makes the record's map unmodifiable and throws on a null map, key or
            // value.
            counters = Map.copyOf(counters);
        }

        public boolean isMemoryConstrained() {
            // Strictly greater, so exactly 85.0 percent is not treated as constrained.
            return memoryPercent > 85.0;
        }

        public boolean isLowFps() {
            // A zero or negative rate (no reading) is not treated as low; 29.9 counts, 30.0 does
            // not.
            return currentFps > 0 && currentFps < 30f;
        }
    }
}
