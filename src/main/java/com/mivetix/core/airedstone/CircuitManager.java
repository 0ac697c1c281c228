/*
 * Thread-safe registry of circuits keyed by id, read back one at a time or as a snapshot.
 */
package com.mivetix.core.airedstone;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The redstone circuits known to this instance, by id.
 */
public class CircuitManager {

    /** A circuit: its components in signal order, and its base delay in ticks. */
    public record Circuit(String id, String name, String type, List<String> components, int tickDelay) {}

    /**
     * ConcurrentHashMap rejects null keys, which is why getCircuit checks for null before the
     * lookup.
     */
    private final Map<String, Circuit> circuits = new ConcurrentHashMap<>();

    /** Adds a circuit, replacing one with the same id. */
    public void addCircuit(Circuit circuit) {
        circuits.put(circuit.id(), circuit);
    }

    /** The circuit, or null when the id is unknown. */
    public Circuit getCircuit(String id) {
        return id == null ? null : circuits.get(id);
    }

    public Map<String, Circuit> allCircuits() {
        // Returns an unmodifiable copy, so later additions do not show up in a map already
        // returned.
        return Map.copyOf(circuits);
    }
}
