package com.mivetix.core.monitoring;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of named gauges.
 *
 * <p>Gauges are read on every {@link #snapshot()} call.
 */
public class GaugeRegistry {

    private final Map<String, Gauge> gauges = new ConcurrentHashMap<>();

    /** Register or replace a gauge. */
    public void register(Gauge gauge) {
        if (gauge == null) {
            throw new IllegalArgumentException("gauge must not be null");
        }
        // A gauge with an existing id silently replaces the previous one.
        gauges.put(gauge.id(), gauge);
    }

    /** Remove a gauge from the registry. @return true if it was present. */
    public boolean unregister(String id) {
        return gauges.remove(id) != null;
    }

    /** Look up a gauge by id. */
    public Optional<Gauge> get(String id) {
        return Optional.ofNullable(gauges.get(id));
    }

    /** @return true if a gauge with the given id is registered. */
    public boolean contains(String id) {
        return gauges.containsKey(id);
    }

    /**
     * Sample every registered gauge and return the current values.
     *
     * @return an unmodifiable snapshot keyed by gauge id.
     */
    public Map<String, Double> snapshot() {
        Map<String, Double> values = new LinkedHashMap<>();
        // Calls value() on every gauge, which runs each supplier and bumps its sample count. An
        // exception from any supplier aborts the whole snapshot. Key order follows
        // ConcurrentHashMap iteration and is unspecified.
        gauges.forEach((id, gauge) -> values.put(id, gauge.value()));
        return Collections.unmodifiableMap(values);
    }

    /** @return last-observed values for every gauge without re-sampling. */
    public Map<String, Double> lastValues() {
        Map<String, Double> values = new LinkedHashMap<>();
        // Gauges that were never sampled report 0.0 here.
        gauges.forEach((id, gauge) -> values.put(id, gauge.lastValue()));
        return Collections.unmodifiableMap(values);
    }

    /** @return an unmodifiable view of the registered gauges. */
    public Collection<Gauge> all() {
        // A live view that reflects later register and unregister calls.
        return Collections.unmodifiableCollection(gauges.values());
    }

    /** @return number of registered gauges. */
    public int count() {
        return gauges.size();
    }

    /** Remove all gauges. */
    public void clear() {
        gauges.clear();
    }
}
