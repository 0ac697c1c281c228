/*
 * Produces one snapshot per tick holding a single powered flag, derived from the analyzer's delay
 * and whether it found a loop.
 */
package com.mivetix.core.airedstone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Steps a circuit tick by tick with its input switched on at tick 0: the output comes on once the
 * signal has passed the circuit's delay, and a circuit with a loop then toggles every delay period.
 */
public class SimulationManager {

    private final LogicAnalyzer logicAnalyzer = new LogicAnalyzer();

    public record TickSnapshot(int tick, Map<String, Object> state) {}

    public record SimulationResult(List<TickSnapshot> timeline) {}

    public SimulationResult simulate(CircuitManager.Circuit circuit, int ticks) {
        LogicAnalyzer.AnalysisResult analysis = logicAnalyzer.analyze(circuit);
        int delay = analysis.totalTickDelay();
        // At least 1, so a loop with zero delay does not divide by zero.
        int period = Math.max(1, delay);
        boolean clock = !analysis.loops().isEmpty();
        List<TickSnapshot> timeline = new ArrayList<>();
        for (int tick = 0; tick < ticks; tick++) {
            // With delay 3 and a loop, ticks 0-2 are off, 3-5 on and 6-8 off. Without a loop the
            // output stays on from tick 3, and a circuit with no components is never powered.
            boolean powered = !circuit.components().isEmpty() && tick >= delay
                    && (!clock || ((tick - delay) / period) % 2 == 0);
            timeline.add(new TickSnapshot(tick, Map.of("powered", powered)));
        }
        return new SimulationResult(timeline);
    }
}
