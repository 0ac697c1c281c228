/*
 * Turns a circuit held by CircuitManager into a static report. LogicAnalyzer supplies
 * dependencies, loops and the total tick delay; these are bucketed into a complexity label, a
 * has-issues flag and readable issue strings, and the raw logic result is kept in the record. The
 * id overload looks the circuit up and returns null with a warning when it is absent, while
 * analyzeAllCircuits runs the circuit overload over every circuit the manager returns. The
 * no-argument constructor builds its own manager and analyzer, shared with nothing else.
 */
package com.mivetix.core.redstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.airedstone.CircuitManager;
import com.mivetix.core.airedstone.LogicAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CircuitAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(CircuitAnalyzer.class);

    private final CircuitManager circuitManager;
    private final LogicAnalyzer logicAnalyzer;

    public CircuitAnalyzer(CircuitManager circuitManager, LogicAnalyzer logicAnalyzer) {
        this.circuitManager = circuitManager;
        this.logicAnalyzer = logicAnalyzer;
    }

    public CircuitAnalyzer() {
        this(new CircuitManager(), new LogicAnalyzer());
    }

    public CircuitAnalysisResult analyzeCircuit(String circuitId) {
        CircuitManager.Circuit circuit = circuitManager.getCircuit(circuitId);
        if (circuit == null) {
            log.warn("Circuit not found: {}", circuitId);
            return null;
        }
        return analyzeCircuit(circuit);
    }

    /**
     * Expects a non-null circuit, and a logic result whose dependency and loop collections are
     * non-null, since their sizes are read directly.
     */
    public CircuitAnalysisResult analyzeCircuit(CircuitManager.Circuit circuit) {
        LogicAnalyzer.AnalysisResult logicResult = logicAnalyzer.analyze(circuit);

        int componentCount = circuit.components().size();
        int dependencyCount = logicResult.dependencies().size();
        int loopCount = logicResult.loops().size();
        int totalDelay = logicResult.totalTickDelay();

        String complexity = assessComplexity(componentCount, dependencyCount, loopCount);
        // Set by any loop or a total delay above 40 ticks; an empty circuit adds an issue string
        // without setting this flag.
        boolean hasIssues = loopCount > 0 || totalDelay > 40;

        List<String> issues = identifyIssues(circuit, logicResult);

        log.info("Analyzed circuit {}: components={}, dependencies={}, loops={}, complexity={}",
                circuit.name(), componentCount, dependencyCount, loopCount, complexity);

        return new CircuitAnalysisResult(
                circuit.id(), circuit.name(), circuit.type(),
                componentCount, dependencyCount, loopCount, totalDelay,
                complexity, hasIssues, issues, logicResult);
    }

    public List<CircuitAnalysisResult> analyzeAllCircuits() {
        List<CircuitAnalysisResult> results = new ArrayList<>();
        // Results come back in the iteration order of the manager's map.
        for (Map.Entry<String, CircuitManager.Circuit> entry : circuitManager.allCircuits().entrySet()) {
            results.add(analyzeCircuit(entry.getValue()));
        }
        return results;
    }

    /**
     * Any loop forces "complex". Otherwise the thresholds apply: 15 components with 25
     * dependencies is "moderate", 21 components is "complex", and 10 components with 20
     * dependencies is still "simple".
     */
    private String assessComplexity(int components, int dependencies, int loops) {
        if (loops > 0) {
            return "complex";
        }
        if (components > 20 || dependencies > 40) {
            return "complex";
        }
        if (components > 10 || dependencies > 20) {
            return "moderate";
        }
        return "simple";
    }

    private List<String> identifyIssues(CircuitManager.Circuit circuit, LogicAnalyzer.AnalysisResult result) {
        List<String> issues = new ArrayList<>();

        if (result.loops() != null && !result.loops().isEmpty()) {
            issues.add("Circuit contains " + result.loops().size() + " loop(s) which may cause instability");
        }

        if (result.totalTickDelay() > 40) {
            issues.add("High total delay (" + result.totalTickDelay() + " ticks) - consider optimization");
        }

        // Reported as an issue, but this case affects neither hasIssues nor the complexity label.
        if (circuit.components().isEmpty()) {
            issues.add("Circuit has no components");
        }

        return issues;
    }

    public record CircuitAnalysisResult(
            String circuitId,
            String circuitName,
            String circuitType,
            int componentCount,
            int dependencyCount,
            int loopCount,
            int totalDelay,
            String complexity,
            boolean hasIssues,
            List<String> issues,
            LogicAnalyzer.AnalysisResult logicResult
    ) {
        /**
         * Issue strings print only when hasIssues is true; otherwise "none" is shown, even for an
         * empty circuit whose list holds a message.
         */
        public String summary() {
            return String.format(
                    "Circuit '%s' (%s): %d components, %d deps, %d loops, %d delay, complexity=%s, issues=%s",
                    circuitName, circuitType, componentCount, dependencyCount, loopCount, totalDelay,
                    complexity, hasIssues ? String.join("; ", issues) : "none");
        }
    }
}
