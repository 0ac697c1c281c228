/*
 * Builds a SignalPath from a start component over a circuit's component list and derives a signal
 * strength from the path's length. Traversal reads no connection data: in its breadth-first loop
 * every unvisited component counts as the next step. The path is therefore the start followed by
 * every other distinct component in list order. Strength starts at 15 and drops by one for each
 * component after the start, never below zero. traceAllSignals repeats the trace from each
 * component, and isSignalReachable checks the traced path.
 */
package com.mivetix.core.redstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.airedstone.CircuitManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignalTracer {

    private static final Logger log = LoggerFactory.getLogger(SignalTracer.class);

    private final CircuitManager circuitManager;

    public SignalTracer(CircuitManager circuitManager) {
        this.circuitManager = circuitManager;
    }

    public SignalTracer() {
        this(new CircuitManager());
    }

    public SignalPath traceSignal(String circuitId, String startComponent) {
        CircuitManager.Circuit circuit = circuitManager.getCircuit(circuitId);
        if (circuit == null) {
            log.warn("Circuit not found: {}", circuitId);
            return null;
        }
        return traceSignal(circuit, startComponent);
    }

    public SignalPath traceSignal(CircuitManager.Circuit circuit, String startComponent) {
        List<String> components = circuit.components();
        // The start must appear in the component list, compared with equals; otherwise the result
        // is null.
        if (!components.contains(startComponent)) {
            log.warn("Component '{}' not found in circuit {}", startComponent, circuit.name());
            return null;
        }

        List<String> path = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        path.add(startComponent);
        visited.add(startComponent);

        Deque<String> queue = new ArrayDeque<>();
        queue.add(startComponent);

        boolean foundEnd = false;
        // The first poll already visits every component, so the loop ends via foundEnd or, for a
        // one-component circuit, an empty queue.
        while (!queue.isEmpty() && !foundEnd) {
            String current = queue.poll();

            // Every unvisited component is treated as reachable, in list order
            for (String next : components) {
                if (!visited.contains(next)) {
                    visited.add(next);
                    path.add(next);
                    queue.add(next);

                    // Stops as soon as the visited count reaches the list size; duplicate names in
                    // the list keep this from firing, and the loop then ends when the queue
                    // drains.
                    if (visited.size() >= components.size()) {
                        foundEnd = true;
                        break;
                    }
                }
            }
        }

        int pathLength = path.size();
        // Example: 5 components give a path length of 5 and a strength of 15 - 4 = 11; 16 or more
        // components give 0.
        int signalStrength = Math.max(0, 15 - (pathLength - 1));

        log.info("Traced signal in circuit {}: {} -> {} ({} components, strength={})",
                circuit.name(), startComponent, path.get(path.size() - 1), pathLength, signalStrength);

        // The end component is simply the last one added, which is the start itself when the
        // circuit has one component.
        return new SignalPath(circuit.id(), startComponent, path.get(path.size() - 1),
                path, pathLength, signalStrength);
    }

    public Map<String, SignalPath> traceAllSignals(String circuitId) {
        CircuitManager.Circuit circuit = circuitManager.getCircuit(circuitId);
        if (circuit == null) {
            return Map.of();
        }

        // A HashMap, so iteration order is not the component order, and a duplicate name keeps
        // only its last trace.
        Map<String, SignalPath> traces = new HashMap<>();
        for (String component : circuit.components()) {
            SignalPath path = traceSignal(circuit, component);
            if (path != null) {
                traces.put(component, path);
            }
        }
        return traces;
    }

    public boolean isSignalReachable(String circuitId, String from, String to) {
        // False when the circuit or the start component is missing, as well as when the target is
        // not on the path.
        SignalPath path = traceSignal(circuitId, from);
        return path != null && path.path().contains(to);
    }

    public record SignalPath(
            String circuitId,
            String startComponent,
            String endComponent,
            List<String> path,
            int pathLength,
            int signalStrength
    ) {
        public boolean reachesComponent(String component) {
            return path.contains(component);
        }

        public String getPathAsString() {
            return String.join(" -> ", path);
        }
    }
}
