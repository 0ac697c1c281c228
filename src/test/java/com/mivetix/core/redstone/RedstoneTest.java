/*
 * Runs the redstone tools over circuits held in the CircuitManager that RedstoneDebugger exposes,
 * so every analyzer sees the circuits added through it. Each circuit is an ordered component list
 * with a delay. The tests check analysis (complexity, links, loops, delay), timing over a tick
 * window, signal tracing along component order, and the combined debug report. For each tool, an
 * unknown circuit id yields null.
 */
package com.mivetix.core.redstone;

import com.mivetix.core.airedstone.CircuitManager;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedstoneTest {

    private final RedstoneDebugger debugger = new RedstoneDebugger();
    private final CircuitManager circuits = debugger.getCircuitManager();

    /**
     * Registers a "logic" circuit whose display name is derived from the id, with its components
     * in the order given.
     */
    private void add(String id, int delay, String... components) {
        circuits.addCircuit(new CircuitManager.Circuit(id, id + " circuit", "logic", List.of(components), delay));
    }

    @Test
    void circuitAnalysis() {
        add("line", 1, "lever", "dust", "repeater", "lamp");
        add("clock", 0, "torch", "dust", "repeater", "torch");

        CircuitAnalyzer.CircuitAnalysisResult line = debugger.getCircuitAnalyzer().analyzeCircuit("line");
        assertEquals("simple", line.complexity());
        // Four components in a line give 3 links between neighbours.
        assertEquals(3, line.dependencyCount());
        assertEquals(2, line.totalDelay());
        assertFalse(line.hasIssues());

        CircuitAnalyzer.CircuitAnalysisResult clock = debugger.getCircuitAnalyzer().analyzeCircuit("clock");
        assertEquals("complex", clock.complexity());
        // torch appears twice, so the link from repeater back into torch is reported as the single
        // loop, and that makes the circuit complex.
        assertEquals(List.of("repeater -> torch"), clock.logicResult().loops());
        assertEquals(2, clock.totalDelay());
        assertNull(debugger.getCircuitAnalyzer().analyzeCircuit("unknown"));
        assertEquals(2, debugger.getCircuitAnalyzer().analyzeAllCircuits().size());
    }

    @Test
    void timingAnalysis() {
        add("line", 4, "lever", "dust", "lamp");
        add("clock", 0, "torch", "repeater", "torch");

        // Timing is estimated over a 20-tick window: the line settles after one transition, while
        // the clock circuit toggles 9 times.
        TimingAnalyzer.TimingResult line = debugger.getTimingAnalyzer().analyzeTiming("line", 20);
        assertEquals(10, line.estimatedTotalDelay());
        assertEquals(1, line.transitions());
        assertEquals("fast", line.timingProfile());

        TimingAnalyzer.TimingResult clock = debugger.getTimingAnalyzer().analyzeTiming("clock", 20);
        assertEquals(9, clock.transitions());
        assertNull(debugger.getTimingAnalyzer().analyzeTiming("unknown", 20));
    }

    @Test
    void signalTracing() {
        add("line", 0, "lever", "dust", "repeater", "lamp");
        SignalTracer tracer = debugger.getSignalTracer();
        SignalTracer.SignalPath path = tracer.traceSignal("line", "lever");
        assertEquals("lever -> dust -> repeater -> lamp", path.getPathAsString());
        // The signal starts at lever and follows the listed order. Its strength at the end of this
        // four-component path must be 12. traceAllSignals gives one path per component.
        assertEquals(12, path.signalStrength());
        assertTrue(tracer.isSignalReachable("line", "lever", "lamp"));
        assertFalse(tracer.isSignalReachable("line", "lever", "piston"));
        assertNull(tracer.traceSignal("line", "piston"));
        assertEquals(4, tracer.traceAllSignals("line").size());
    }

    @Test
    void debugReports() {
        add("line", 1, "lever", "dust", "lamp");
        add("clock", 0, "torch", "dust", "torch");

        // A circuit without loops is HEALTHY with a single timing finding, and its report includes
        // one signal path per component.
        RedstoneDebugger.DebugReport healthy = debugger.debugCircuit("line");
        assertEquals("HEALTHY", healthy.overallStatus());
        assertEquals(List.of("Timing looks good - no changes needed"), healthy.findings());
        assertEquals(3, healthy.signalPaths().size());

        RedstoneDebugger.DebugReport critical = debugger.debugCircuit("clock");
        // Repeating torch makes a loop, which alone makes the report CRITICAL, and the first
        // finding states the loop count.
        assertEquals("CRITICAL", critical.overallStatus());
        assertTrue(critical.findings().get(0).contains("1 loop(s)"));
        assertNull(debugger.debugCircuit("unknown"));
    }
}
