/*
 * Runs fixed groups of small workloads through the benchmark suite and keeps the result list of
 * each group under a category key: "standard", "render" or "memory". Running a group again
 * replaces its stored list. Lookups by test name and the text report read only these stored lists,
 * so they show nothing for groups not yet run.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides standardized benchmark tests for measuring performance
 * across different subsystems (CPU, memory, rendering, etc.).
 */
public class StandardizedBenchmarks {

    private static final Logger log = LoggerFactory.getLogger(StandardizedBenchmarks.class);

    private final BenchmarkSuiteImpl benchmarkSuite;
    private final Map<String, List<BenchmarkSuite.BenchmarkResult>> standardResults =
            new ConcurrentHashMap<>();

    public StandardizedBenchmarks(BenchmarkSuiteImpl benchmarkSuite) {
        this.benchmarkSuite = benchmarkSuite;
    }

    /**
     * Run the standard benchmark suite.
     *
     * @return list of benchmark results
     */
    public List<BenchmarkSuite.BenchmarkResult> runStandardSuite() {
        List<BenchmarkSuite.BenchmarkResult> results = new ArrayList<>();

        // The largest product, 999,999 × 31 = 30,999,969, fits in an int, and the total of about
        // 1.55 × 10^13 fits in the long sum.
        results.add(benchmarkSuite.run("cpu_integer_ops", () -> {
            long sum = 0;
            for (int i = 0; i < 1_000_000; i++) {
                sum += i * 31;
            }
        }, 20));

        results.add(benchmarkSuite.run("cpu_float_ops", () -> {
            double sum = 0.0;
            for (int i = 0; i < 100_000; i++) {
                sum += Math.sin(i);
            }
        }, 20));

        // 10,000 arrays of 16 references each; the list is presized so it never grows during the
        // loop.
        results.add(benchmarkSuite.run("memory_allocation", () -> {
            List<Object> list = new ArrayList<>(10_000);
            for (int i = 0; i < 10_000; i++) {
                list.add(new Object[16]);
            }
        }, 10));

        // Appending "block_", the index and '_' for 1,000 indices builds 9,890 characters: 7,000
        // fixed plus 2,890 digits.
        results.add(benchmarkSuite.run("string_operations", () -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 1_000; i++) {
                sb.append("block_").append(i).append('_');
            }
            String s = sb.toString();
            s.toLowerCase();
        }, 20));

        // 5,000 puts followed by 5,000 gets on the same keys; each get builds its key string
        // again, so the lookup hashes a new string.
        results.add(benchmarkSuite.run("hash_map_operations", () -> {
            Map<String, Object> map = new ConcurrentHashMap<>();
            for (int i = 0; i < 5_000; i++) {
                map.put("key_" + i, i);
            }
            for (int i = 0; i < 5_000; i++) {
                map.get("key_" + i);
            }
        }, 10));

        // Replaces any list from an earlier standard run, so only the latest run is kept.
        standardResults.put("standard", results);
        log.info("Standard benchmark suite complete: {} tests", results.size());

        return results;
    }

    /**
     * Run rendering-focused benchmark.
     */
    public List<BenchmarkSuite.BenchmarkResult> runRenderBenchmark() {
        List<BenchmarkSuite.BenchmarkResult> results = new ArrayList<>();

        results.add(benchmarkSuite.run("render_mesh_generation", () -> {
            // Simulate mesh generation work
            int vertices = 0;
            for (int i = 0; i < 4096; i++) {
                // Ends at 4,096 × 4 = 16,384 after the loop.
                vertices += 4; // quad -> 4 verts
            }
        }, 20));

        results.add(benchmarkSuite.run("render_chunk_remesh", () -> {
            // Simulate chunk remeshing
            for (int i = 0; i < 256; i++) {
                Math.sqrt(i * 3.14);
            }
        }, 20));

        standardResults.put("render", results);
        return results;
    }

    /**
     * Run memory-focused benchmark.
     */
    public List<BenchmarkSuite.BenchmarkResult> runMemoryBenchmark() {
        List<BenchmarkSuite.BenchmarkResult> results = new ArrayList<>();

        results.add(benchmarkSuite.run("memory_gc_pressure", () -> {
            for (int i = 0; i < 1_000; i++) {
                // 1,000 arrays of 1,024 bytes, each unreachable after its iteration, so about 1 MB
                // of short-lived garbage per call.
                byte[] b = new byte[1024];
            }
        }, 10));

        results.add(benchmarkSuite.run("memory_pool_reuse", () -> {
            List<byte[]> pool = new ArrayList<>();
            // 100 × 4,096 = 409,600 bytes that stay reachable through the list until the lambda
            // returns.
            for (int i = 0; i < 100; i++) {
                pool.add(new byte[4096]);
            }
        }, 10));

        standardResults.put("memory", results);
        return results;
    }

    /**
     * Find a stored result by benchmark name across all categories.
     */
    public BenchmarkSuite.BenchmarkResult getLatestResult(String testName) {
        // Map iteration order is not fixed, but the test names in the three groups are all
        // distinct, so at most one match exists. Returns null for an unknown name or a group not
        // yet run.
        for (List<BenchmarkSuite.BenchmarkResult> categoryResults : standardResults.values()) {
            for (BenchmarkSuite.BenchmarkResult r : categoryResults) {
                if (r.name().equals(testName)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Get all standard results grouped by category.
     */
    public Map<String, List<BenchmarkSuite.BenchmarkResult>> getAllResults() {
        return Map.copyOf(standardResults);
    }

    /**
     * Generate a summary report string.
     */
    public String generateSummaryReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Standardized Benchmark Report ===\n");

        for (Map.Entry<String, List<BenchmarkSuite.BenchmarkResult>> entry : standardResults.entrySet()) {
            sb.append("\n-- ").append(entry.getKey()).append(" --\n");
            for (BenchmarkSuite.BenchmarkResult result : entry.getValue()) {
                // Names are left-aligned in 25 columns and averages are rounded to three decimals,
                // so 1.23456 ms prints as 1.235.
                sb.append(String.format("  %-25s avg=%.3fms  ops=%.1f/s  passed=%s%n",
                        result.name(), result.avgMs(),
                        result.opsPerSec(), result.passed()));
            }
        }

        return sb.toString();
    }
}
