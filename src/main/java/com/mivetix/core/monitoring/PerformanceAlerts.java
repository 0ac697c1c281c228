/*
 * Builds threshold alert rules for four performance metrics and adds them to a shared
 * AlertManager, the same kind of manager that MetricsManager passes each sample to after
 * aggregation. Each rule pairs a fixed rule ID with a metric ID taken from PerformanceCounters,
 * the IDs under which PerformanceCounters records its samples. The frame rate rule uses "<" and
 * the other three use ">". Tick time is the only rule marked critical. registerDefaults adds all
 * four rules with one shared cooldown, and activeAlerts asks the manager for alerts in the active
 * state.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

/**
 * Performance alerting integration. Registers threshold alert rules
 * for performance metrics with the {@link AlertManager}.
 */
public class PerformanceAlerts {

    /* Alert rule IDs */
    public static final String RULE_FPS_LOW = "perf.fps.low";
    public static final String RULE_MEMORY_HIGH = "perf.memory.high";
    public static final String RULE_TICK_HIGH = "perf.tick.high";
    public static final String RULE_CPU_HIGH = "perf.cpu.high";

    private static final Logger log = LoggerFactory.getLogger(PerformanceAlerts.class);

    private final AlertManager alertManager;

    public PerformanceAlerts(AlertManager alertManager) {
        // Rejecting null here makes a missing manager fail at construction instead of at the first
        // register call.
        if (alertManager == null) throw new IllegalArgumentException("alertManager must not be null");
        this.alertManager = alertManager;
    }

    /** Register FPS alert: triggers when fps < minFps. */
    public void registerFpsAlert(double minFps, long cooldownMs) {
        // The comparison is passed as a string operator; "<" makes this the only rule aimed at
        // values below its threshold, so with minFps 30 a 25 fps reading is the case it targets.
        alertManager.addRule(new AlertRule(
                RULE_FPS_LOW,
                PerformanceCounters.METRIC_FPS,
                AlertSeverity.WARNING,
                minFps,
                "<",
                cooldownMs,
                "notification"));
        log.info("FPS alert registered: fps < {}", minFps);
    }

    /** Register memory alert: triggers when memory > maxMemoryMb. */
    public void registerMemoryAlert(double maxMemoryMb, long cooldownMs) {
        alertManager.addRule(new AlertRule(
                RULE_MEMORY_HIGH,
                PerformanceCounters.METRIC_MEMORY_MB,
                AlertSeverity.WARNING,
                maxMemoryMb,
                ">",
                cooldownMs,
                "notification"));
        log.info("Memory alert registered: memory > {} MB", maxMemoryMb);
    }

    /** Register tick anomaly detection: triggers when tick time > maxTickMs. */
    public void registerTickAlert(double maxTickMs, long cooldownMs) {
        // Tick time is registered as CRITICAL, while the FPS, memory and CPU rules use WARNING.
        alertManager.addRule(new AlertRule(
                RULE_TICK_HIGH,
                PerformanceCounters.METRIC_TICK_MS,
                AlertSeverity.CRITICAL,
                maxTickMs,
                ">",
                cooldownMs,
                "notification"));
        log.info("Tick alert registered: tick > {} ms", maxTickMs);
    }

    /** Register CPU alert: triggers when CPU > maxCpuPercent. */
    public void registerCpuAlert(double maxCpuPercent, long cooldownMs) {
        alertManager.addRule(new AlertRule(
                RULE_CPU_HIGH,
                PerformanceCounters.METRIC_CPU_PERCENT,
                AlertSeverity.WARNING,
                maxCpuPercent,
                ">",
                cooldownMs,
                "notification"));
        log.info("CPU alert registered: cpu > {}%", maxCpuPercent);
    }

    /** Register standard performance alert thresholds. */
    public void registerDefaults(double minFps, double maxMemoryMb,
                                  double maxTickMs, double maxCpuPercent,
                                  long cooldownMs) {
        // Rules are added in the order FPS, memory, tick, CPU, and every rule gets the same
        // cooldownMs; call the individual register methods to give one rule its own cooldown.
        registerFpsAlert(minFps, cooldownMs);
        registerMemoryAlert(maxMemoryMb, cooldownMs);
        registerTickAlert(maxTickMs, cooldownMs);
        registerCpuAlert(maxCpuPercent, cooldownMs);
    }

    /** Get currently active performance alerts. */
    public List<Alert> activeAlerts() {
        return alertManager.getAlerts(AlertState.ACTIVE);
    }

    public AlertManager alertManager() { return alertManager; }
}
