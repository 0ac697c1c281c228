/*
 * Holds rules by id and keeps every alert ever raised, changing their states in place as samples
 * arrive. getAlerts filters that history by state.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks samples against alert rules. A rule broken by a sample raises an ACTIVE alert unless the
 * rule fired within its cooldown; a sample back within the rule resolves its active alerts.
 */
public class AlertManager {

    private static final Logger log = LoggerFactory.getLogger(AlertManager.class);

    private final Map<String, AlertRule> rules = new ConcurrentHashMap<>();
    private final List<Alert> alerts = new CopyOnWriteArrayList<>();

    /** Adds a rule, replacing one with the same id. */
    public void addRule(AlertRule rule) {
        rules.put(rule.ruleId(), rule);
    }

    /**
     * Synchronized, so the cooldown check and the add happen together across concurrent samples.
     */
    public synchronized void evaluate(MetricSample sample) {
        for (AlertRule rule : rules.values()) {
            if (!rule.metricId().equals(sample.metricId())) continue;
            // Only < and > are understood; a value equal to the threshold, or any other operator,
            // counts as not broken.
            boolean broken = switch (rule.operator()) {
                case "<" -> sample.value() < rule.threshold();
                case ">" -> sample.value() > rule.threshold();
                default -> false;
            };
            if (!broken) {
                // Resolved alerts stay in the list with their original fire time and still count
                // toward the cooldown.
                alerts.replaceAll(a -> a.rule().ruleId().equals(rule.ruleId()) && a.state() == AlertState.ACTIVE
                        ? new Alert(a.rule(), a.value(), a.firedAt(), AlertState.RESOLVED) : a);
            } else if (alerts.stream().noneMatch(a -> a.rule().ruleId().equals(rule.ruleId())
                    && a.firedAt().plus(Duration.ofMillis(rule.cooldownMs())).isAfter(sample.timestamp()))) {
                // Reached only when no alert of this rule, active or resolved, fired within the
                // cooldown. With 60000 ms, a breach 30 s after firing adds nothing, and one
                // exactly 60 s after adds a new alert.
                alerts.add(new Alert(rule, sample.value(), sample.timestamp(), AlertState.ACTIVE));
                log.warn("Alert {} ({}): {} = {} {} {}", rule.ruleId(), rule.severity(), rule.metricId(),
                        sample.value(), rule.operator(), rule.threshold());
            }
        }
    }

    public List<Alert> getAlerts(AlertState state) {
        return alerts.stream().filter(a -> a.state() == state).toList();
    }
}
