/*
 * Estimates a circuit's timing from a static formula and a simulation run. The estimated delay is
 * the circuit's base tickDelay plus two ticks per component. The simulation timeline is reduced to
 * one boolean per snapshot from its "powered" state, and the flips between neighbours are counted
 * and divided by the requested tick count. Delay and rate then set a profile label, an optimal
 * flag and a recommendation list. The id overload returns null with a warning for an unknown
 * circuit.
 */
package com.mivetix.core.redstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.airedstone.CircuitManager;
import com.mivetix.core.airedstone.SimulationManager;

import java.util.ArrayList;
import java.util.List;

public class TimingAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(TimingAnalyzer.class);

    private final CircuitManager circuitManager;
    private final SimulationManager simulationManager;

    public TimingAnalyzer(CircuitManager circuitManager, SimulationManager simulationManager) {
        this.circuitManager = circuitManager;
        this.simulationManager = simulationManager;
    }

    public TimingAnalyzer() {
        this(new CircuitManager(), new SimulationManager());
    }

    public record TimingResult(
            String circuitId,
            String circuitName,
            int baseDelay,
            int componentCount,
            int estimatedTotalDelay,
            int simulatedTicks,
            int transitions,
            double transitionRate,
            String timingProfile,
            boolean isOptimal,
            List<String> recommendations
    ) {
        public String summary() {
            return String.format(
                    "Timing for '%s': delay=%d (%s), transitions=%d (%.1f%%), optimal=%s",
                    circuitName, estimatedTotalDelay, timingProfile, transitions, transitionRate * 100, isOptimal);
        }
    }

    public TimingResult analyzeTiming(String circuitId, int ticks) {
        CircuitManager.Circuit circuit = circuitManager.getCircuit(circuitId);
        if (circuit == null) {
            log.warn("Circuit not found: {}", circuitId);
            return null;
        }
        return analyzeTiming(circuit, ticks);
    }

    public TimingResult analyzeTiming(CircuitManager.Circuit circuit, int ticks) {
        SimulationManager.SimulationResult simResult = simulationManager.simulate(circuit, ticks);

        int componentCount = circuit.components().size();
        int baseDelay = circuit.tickDelay();
        // Example: base delay 4 with 6 components estimates 4 + 12 = 16 ticks.
        int estimatedTotalDelay = baseDelay + (componentCount * 2);

        List<Boolean> tickStates = new ArrayList<>();
        for (SimulationManager.TickSnapshot snapshot : simResult.timeline()) {
            // A missing or null "powered" entry counts as unpowered; a value that is not a Boolean
            // makes the cast throw.
            Boolean powered = (Boolean) snapshot.state().get("powered");
            tickStates.add(powered != null && powered);
        }

        int transitions = countTransitions(tickStates);
        // Divides by the requested ticks, not the timeline length: 5 flips over 20 ticks gives
        // 0.25. Zero or negative ticks give a rate of 0.
        double transitionRate = ticks > 0 ? (double) transitions / ticks : 0;

        String timingProfile = assessTimingProfile(estimatedTotalDelay, transitionRate, componentCount);
        // Uses the same bounds as the "normal" profile, and "fast" is stricter, so a result is
        // optimal exactly when its profile is "fast" or "normal".
        boolean isOptimal = estimatedTotalDelay <= 20 && transitionRate <= 0.5;

        List<String> recommendations = generateRecommendations(estimatedTotalDelay, transitionRate, componentCount);

        log.info("Timing analysis for {}: estimatedDelay={}, transitions={}, profile={}",
                circuit.name(), estimatedTotalDelay, transitions, timingProfile);

        return new TimingResult(
                circuit.id(), circuit.name(), baseDelay, componentCount,
                estimatedTotalDelay, ticks, transitions, transitionRate,
                timingProfile, isOptimal, recommendations);
    }

    private int countTransitions(List<Boolean> states) {
        int transitions = 0;
        for (int i = 1; i < states.size(); i++) {
            // The list holds autoboxed values, which Boolean.valueOf returns as the shared
            // TRUE/FALSE constants, so != compares by value here. Example: [false, true, true,
            // false] counts 2.
            if (states.get(i) != states.get(i - 1)) {
                transitions++;
            }
        }
        return transitions;
    }

    /**
     * Bands are tested in order, so delay alone can push a circuit down: delay 30 with rate 0.2 is
     * "slow", delay 15 with rate 0.6 is "slow", delay 41 is "very_slow".
     */
    private String assessTimingProfile(int delay, double transitionRate, int components) {
        if (delay <= 10 && transitionRate <= 0.3) {
            return "fast";
        }
        if (delay <= 20 && transitionRate <= 0.5) {
            return "normal";
        }
        if (delay <= 40) {
            return "slow";
        }
        return "very_slow";
    }

    /**
     * Each check is independent of the profile. A rate between 0.5 and 0.7 makes timing
     * non-optimal without adding a recommendation. The fallback message is added only when no
     * check fired.
     */
    private List<String> generateRecommendations(int delay, double transitionRate, int components) {
        List<String> recs = new ArrayList<>();

        if (delay > 20) {
            recs.add("Reduce total delay by using repeaters more strategically");
        }
        if (transitionRate > 0.7) {
            recs.add("High transition rate may cause instability - add signal conditioning");
        }
        if (components > 15) {
            recs.add("Consider modularizing the circuit to reduce signal propagation time");
        }
        if (recs.isEmpty()) {
            recs.add("Timing looks good - no changes needed");
        }

        return recs;
    }
}
