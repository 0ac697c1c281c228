/*
 * Turns a circuit's ordered component list into its links, its loop links and its total delay. It
 * makes two passes: one walk over adjacent pairs, then one over the distinct components.
 */
package com.mivetix.core.airedstone;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Works out a circuit's wiring from its components, taken in signal order: each component drives
 * the next, a component named again receives the signal back (a loop), and each repeater,
 * comparator, torch or observer adds one tick to the circuit's base delay.
 */
public class LogicAnalyzer {

    /**
     * Matched as substrings of the lowercased name, so "Redstone Torch" counts as a torch.
     */
    private static final List<String> DELAYING = List.of("repeater", "comparator", "torch", "observer");

    /**
     * @param dependencies each "driver -> driven" link, once
     * @param loops        the links that lead back to a component earlier in the signal
     */
    public record AnalysisResult(List<String> dependencies, List<String> loops, int totalTickDelay) {}

    public AnalysisResult analyze(CircuitManager.Circuit circuit) {
        List<String> components = circuit.components();
        Set<String> dependencies = new LinkedHashSet<>();
        Set<String> loops = new LinkedHashSet<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < components.size(); i++) {
            String current = components.get(i);
            if (i > 0) {
                String link = components.get(i - 1) + " -> " + current;
                dependencies.add(link);
                // Checked before the component is marked seen. For [lever, wire, lever] both links
                // are listed, and only "wire -> lever" is a loop.
                if (seen.contains(current)) loops.add(link);
            }
            seen.add(current);
        }
        int delay = circuit.tickDelay();
        // Counts distinct components only, one tick each however many delaying words a name holds.
        // A base delay of 2 with [lever, repeater, torch, repeater] gives 4.
        for (String component : seen) {
            String lower = component.toLowerCase(Locale.ROOT);
            if (DELAYING.stream().anyMatch(lower::contains)) delay++;
        }
        return new AnalysisResult(new ArrayList<>(dependencies), new ArrayList<>(loops), delay);
    }
}
