/*
 * Compares the measured frame rate with the active profile's target fps. When the rate leaves a
 * band around that target, it builds a lower- or higher-quality copy of the profile and switches
 * to it. evaluate reads fps from the frame monitor and the active profile from the profile
 * manager, then calls degrade or improve, which step render distance and target fps within fixed
 * limits. Each switch is registered with the profile manager, timestamped for a cooldown, counted
 * and appended to a lock-guarded history list. A separate method maps hardware capabilities to a
 * built-in profile.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Adjusts performance settings based on observed FPS relative to the
 * active profile's target, and suggests profiles from hardware capabilities.
 */
public class AdaptiveQualityEngine {

    private static final Logger log = LoggerFactory.getLogger(AdaptiveQualityEngine.class);

    private final FrameTimeMonitor frameTimeMonitor;
    private final ProfileManagerImpl profileManager;
    private final ResourceMonitor resourceMonitor;
    private final HardwareInfo hardware;

    /**
     * Read only by evaluate, which returns null before reading any fps while this is false, so no
     * profile changes then.
     */
    private volatile boolean enabled = true;
    /**
     * Zero until the first switch, so the first out-of-band evaluation always passes the cooldown;
     * it is set only when a profile is actually switched.
     */
    private volatile long lastAdjustmentTime = 0;
    private volatile int adjustmentCount = 0;

    // Adjustment thresholds
    private static final long ADJUSTMENT_COOLDOWN_MS = 10000; // 10s between adjustments
    /**
     * With a 60 fps target the accepted band is 51 to 69 fps inclusive; 48 fps gives ratio 0.8 and
     * degrades, 72 fps gives 1.2 and improves.
     */
    private static final float LOW_FPS_RATIO = 0.85f;  // below 85% of target → lower quality
    private static final float HIGH_FPS_RATIO = 1.15f;  // above 115% of target → raise quality

    public AdaptiveQualityEngine(FrameTimeMonitor frameTimeMonitor,
                                  ProfileManagerImpl profileManager,
                                  ResourceMonitor resourceMonitor,
                                  HardwareInfo hardware) {
        this.frameTimeMonitor = frameTimeMonitor;
        this.profileManager = profileManager;
        this.resourceMonitor = resourceMonitor;
        this.hardware = hardware;
    }

    public AdaptiveQualityEngine(FrameTimeMonitor frameTimeMonitor,
                                  ProfileManagerImpl profileManager,
                                  ResourceMonitor resourceMonitor) {
        this(frameTimeMonitor, profileManager, resourceMonitor, HardwareInfo.detect());
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getAdjustmentCount() { return adjustmentCount; }

    /**
     * Evaluate current performance and make adjustments if needed.
     *
     * @return the adjustment made, or null if no change was needed
     */
    public Adjustment evaluate() {
        if (!enabled) return null;

        float currentFps = frameTimeMonitor.currentFps();
        // A zero or negative reading counts as no frame data yet, so nothing is judged.
        if (currentFps <= 0) return null;

        PerformanceProfile active = profileManager.getActive();
        int targetFps = active.targetFps();
        // The ratio uses the target of the profile active now, which earlier adjustments may
        // already have changed.
        float fpsRatio = currentFps / targetFps;

        // Within acceptable range — no change needed
        if (fpsRatio >= LOW_FPS_RATIO && fpsRatio <= HIGH_FPS_RATIO) {
            return null;
        }

        long now = System.currentTimeMillis();

        // Cooldown to prevent oscillation
        if (now - lastAdjustmentTime < ADJUSTMENT_COOLDOWN_MS) {
            // The clock is checked only after the band test, so only out-of-band readings are
            // affected; those within 10 s of the last switch are dropped, not queued.
            return null;
        }

        // FPS too low — degrade quality
        if (fpsRatio < LOW_FPS_RATIO) {
            PerformanceProfile degraded = degrade(active);
            // A null from degrade leaves the timestamp and count untouched, so it starts no
            // cooldown.
            if (degraded == null) return null;

            // The derived profile is registered before it is activated by name. Lowering the
            // target also moves the band: a target of 60 becoming 50 turns 48 fps from ratio 0.8
            // into 0.96, inside the band.
            profileManager.createCustom(degraded);
            profileManager.setActive(degraded.name());
            lastAdjustmentTime = now;
            adjustmentCount++;

            Adjustment adj = new Adjustment(
                    "DEGRADE", active.name(), degraded.name(),
                    active.renderDistance(), degraded.renderDistance(),
                    active.targetFps(), degraded.targetFps(),
                    currentFps, targetFps, now
            );

            synchronized (history) {
                history.add(adj);
            }

            log.info("Adaptive quality DEGRADE: profile {} -> {} (FPS {}/{})",
                    active.name(), degraded.name(), currentFps, targetFps);
            return adj;
        }

        // Otherwise FPS has headroom — raise quality
        PerformanceProfile improved = improve(active);
        if (improved == null) return null;

        profileManager.createCustom(improved);
        profileManager.setActive(improved.name());
        lastAdjustmentTime = now;
        adjustmentCount++;

        Adjustment adj = new Adjustment(
                "IMPROVE", active.name(), improved.name(),
                active.renderDistance(), improved.renderDistance(),
                active.targetFps(), improved.targetFps(),
                currentFps, targetFps, now
        );

        synchronized (history) {
            history.add(adj);
        }

        log.info("Adaptive quality IMPROVE: profile {} -> {} (FPS {}/{})",
                active.name(), improved.name(), currentFps, targetFps);
        return adj;
    }

    private PerformanceProfile degrade(PerformanceProfile current) {
        // Steps down by 2 and 10, floored at 2 and 20, so render distance 3 with target 25 becomes
        // 2 with 20. Each step appends another suffix, giving names like "X (auto-low)
        // (auto-low)".
        int newRD = Math.max(2, current.renderDistance() - 2);
        int newFps = Math.max(20, current.targetFps() - 10);

        // If already at minimum, signal no further degradation
        if (newRD == current.renderDistance() && newFps == current.targetFps()) {
            // Null only when both values already sit at their floors; if either can still move, a
            // new profile is built.
            return null;
        }

        return current
                .withName(current.name() + " (auto-low)")
                .withRenderDistance(newRD)
                .withTargetFps(newFps);
    }

    private PerformanceProfile improve(PerformanceProfile current) {
        // Mirrors degrade with ceilings of 32 and 240: 31 and 235 become 32 and 240, and at both
        // ceilings improve returns null.
        int newRD = Math.min(32, current.renderDistance() + 2);
        int newFps = Math.min(240, current.targetFps() + 10);

        if (newRD == current.renderDistance() && newFps == current.targetFps()) {
            return null;
        }

        return current
                .withName(current.name() + " (auto-high)")
                .withRenderDistance(newRD)
                .withTargetFps(newFps);
    }

    /**
     * Suggest the best profile based on detected hardware.
     */
    public PerformanceProfile suggestProfileForHardware() {
        // The checks run in this order, so hardware reporting both low-end and high-end gets LOW.
        // Otherwise 8192 MB with 8 cores gives HIGH, while 16384 MB with 4 cores falls through to
        // MEDIUM.
        if (hardware.isLowEnd()) {
            return PerformanceProfile.LOW;
        }

        if (hardware.isHighEnd()) {
            return PerformanceProfile.ULTRA;
        }

        if (hardware.totalRamMb() >= 8192 && hardware.cpuCores() >= 8) {
            return PerformanceProfile.HIGH;
        }

        return PerformanceProfile.MEDIUM;
    }

    /** History of all adjustments made. */
    private static final List<Adjustment> history = new ArrayList<>();

    /**
     * history is static, so this unmodifiable copy, taken under the lock, holds adjustments from
     * every engine instance.
     */
    public List<Adjustment> getHistory() { synchronized (history) { return List.copyOf(history); } }

    public void resetHistory() { synchronized (history) { history.clear(); } adjustmentCount = 0; }

    /**
     * Record of a quality adjustment.
     */
    public record Adjustment(
            String direction, String fromProfile, String toProfile,
            int fromRenderDistance, int toRenderDistance,
            int fromTargetFps, int toTargetFps,
            float observedFps, int targetFps,
            long timestamp
    ) {}
}
