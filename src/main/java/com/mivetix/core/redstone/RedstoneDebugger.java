/*
 * Combines the three redstone tools into one report per circuit: static analysis, a 20-tick timing
 * simulation and a signal trace from every component. Analysis runs first; an unknown circuit
 * returns null before the other tools run. Findings merge the analysis issues with the timing
 * recommendations, and a status label is derived from both. The no-argument constructor wires
 * every tool to one shared CircuitManager so they see the same circuits, while the injecting
 * constructor leaves that sharing to the caller.
 */
package com.mivetix.core.redstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.airedstone.CircuitManager;
import com.mivetix.core.airedstone.LogicAnalyzer;
import com.mivetix.core.airedstone.SimulationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RedstoneDebugger {

    private static final Logger log = LoggerFactory.getLogger(RedstoneDebugger.class);

    private final CircuitAnalyzer circuitAnalyzer;
    private final SignalTracer signalTracer;
    private final TimingAnalyzer timingAnalyzer;
    private final CircuitManager circuitManager;

    public RedstoneDebugger(CircuitAnalyzer circuitAnalyzer, SignalTracer signalTracer,
                            TimingAnalyzer timingAnalyzer, CircuitManager circuitManager) {
        this.circuitAnalyzer = circuitAnalyzer;
        this.signalTracer = signalTracer;
        this.timingAnalyzer = timingAnalyzer;
        this.circuitManager = circuitManager;
    }

    public RedstoneDebugger() {
        CircuitManager cm = new CircuitManager();
        this.circuitManager = cm;
        this.circuitAnalyzer = new CircuitAnalyzer(cm, new LogicAnalyzer());
        this.signalTracer = new SignalTracer(cm);
        this.timingAnalyzer = new TimingAnalyzer(cm, new SimulationManager());
    }

    public record DebugReport(
            String circuitId,
            String circuitName,
            String overallStatus,
            List<String> findings,
            CircuitAnalyzer.CircuitAnalysisResult analysis,
            TimingAnalyzer.TimingResult timing,
            Map<String, SignalTracer.SignalPath> signalPaths
    ) {
        public boolean isHealthy() {
            // Status is a plain string, so only the exact "HEALTHY" label counts as healthy.
            return "HEALTHY".equals(overallStatus);
        }

        public String getSummary() {
            return String.format("Circuit '%s': %s (analysis: %s, timing: %s)",
                    circuitName, overallStatus,
                    analysis != null ? analysis.complexity() : "N/A",
                    timing != null ? timing.timingProfile() : "N/A");
        }
    }

    public DebugReport debugCircuit(String circuitId) {
        CircuitAnalyzer.CircuitAnalysisResult analysis = circuitAnalyzer.analyzeCircuit(circuitId);
        if (analysis == null) {
            return null;
        }

        // Always simulates 20 ticks. Timing may still be null, and the findings and summary both
        // handle that.
        TimingAnalyzer.TimingResult timing = timingAnalyzer.analyzeTiming(circuitId, 20);
        Map<String, SignalTracer.SignalPath> signalPaths = signalTracer.traceAllSignals(circuitId);

        List<String> findings = new ArrayList<>();
        findings.addAll(analysis.issues());
        if (timing != null) {
            // The recommendations list always has at least one entry, so even a clean circuit's
            // findings include the "Timing looks good" message.
            findings.addAll(timing.recommendations());
        }

        String overallStatus = assessStatus(analysis, timing);

        log.info("Debug report for circuit {}: status={}", analysis.circuitName(), overallStatus);

        return new DebugReport(circuitId, analysis.circuitName(), overallStatus, findings, analysis, timing, signalPaths);
    }

    /**
     * Checked in order: any loop gives CRITICAL; analysis issues plus non-optimal timing gives
     * WARNING; other analysis issues give MINOR_ISSUES. A circuit with no analysis issues is
     * HEALTHY even if its timing is not optimal, e.g. 12 components with an estimated delay of 24.
     */
    private String assessStatus(CircuitAnalyzer.CircuitAnalysisResult analysis, TimingAnalyzer.TimingResult timing) {
        if (analysis.loopCount() > 0) {
            return "CRITICAL";
        }
        if (analysis.hasIssues() && timing != null && !timing.isOptimal()) {
            return "WARNING";
        }
        if (analysis.hasIssues()) {
            return "MINOR_ISSUES";
        }
        return "HEALTHY";
    }

    public CircuitAnalyzer getCircuitAnalyzer() {
        return circuitAnalyzer;
    }

    public SignalTracer getSignalTracer() {
        return signalTracer;
    }

    public TimingAnalyzer getTimingAnalyzer() {
        return timingAnalyzer;
    }

    public CircuitManager getCircuitManager() {
        return circuitManager;
    }
}
