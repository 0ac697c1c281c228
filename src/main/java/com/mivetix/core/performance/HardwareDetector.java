package com.mivetix.core.performance;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Detects and caches hardware capabilities.
 * Provides CPU cores, RAM info, GPU memory, and a tier classification.
 */
public class HardwareDetector {

    private static final Logger log = LoggerFactory.getLogger(HardwareDetector.class);

    /**
     * Static, so the cache is shared by all detector instances. The TTL of 300000 ms is 5 minutes.
     */
    private static volatile HardwareInfo cachedInfo = null;
    private static volatile long cacheTimestamp = 0;
    private static final long CACHE_TTL_MS = 300000; // 5 min

    /**
     * Detect hardware information. Results are cached for 5 minutes.
     */
    public HardwareInfo detect() {
        long now = System.currentTimeMillis();
        // Reuses the last result until 5 minutes after the last detection. After clearCache the
        // null check forces detection.
        // The field is read once, so a clearCache on another thread cannot make this return null.
        HardwareInfo info = cachedInfo;
        if (info != null && (now - cacheTimestamp) < CACHE_TTL_MS) {
            return info;
        }

        info = HardwareInfo.detect();
        cachedInfo = info;
        cacheTimestamp = now;
        log.info("Hardware detected: {}", info.summary());
        return info;
    }

    /**
     * Force re-detection of hardware capabilities.
     */
    public HardwareInfo detectFresh() {
        // Ignores the TTL and restarts it from now.
        HardwareInfo info = HardwareInfo.detect();
        cachedInfo = info;
        cacheTimestamp = System.currentTimeMillis();
        log.info("Hardware re-detected: {}", info.summary());
        return info;
    }

    /**
     * Clear the cached hardware info.
     */
    public void clearCache() {
        cachedInfo = null;
        cacheTimestamp = 0;
    }

    // ---- Quick Queries ----

    /** Quick check: is this a low-spec machine? */
    public boolean isLowEnd() { return detect().isLowEnd(); }

    /** Quick check: is this a high-end machine? */
    public boolean isHighEnd() { return detect().isHighEnd(); }

    /** Number of available CPU cores. */
    public int getCpuCores() { return detect().cpuCores(); }

    /** Total RAM in MB. */
    public long getTotalRamMb() { return detect().totalRamMb(); }

    /** GPU memory in MB. */
    public long getGpuMemoryMb() { return detect().gpuMemoryMb(); }

    /** One-line summary. */
    public String getSummary() { return detect().summary(); }

    /**
     * Classify hardware into a tier.
     *
     * @return "LOW", "MEDIUM", "HIGH", or "ULTRA"
     */
    public String classifyTier() {
        HardwareInfo info = detect();

        // Same order and thresholds as AdaptiveQualityEngine.suggestProfileForHardware. Keep both
        // in step so the tier name matches the suggested profile.
        if (info.isLowEnd()) return "LOW";
        if (info.isHighEnd()) return "ULTRA";

        if (info.totalRamMb() >= 8192 && info.cpuCores() >= 8) {
            return "HIGH";
        }

        return "MEDIUM";
    }
}
