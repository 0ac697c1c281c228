/*
 * Times a task by running it three times untimed, then averaging wall-clock nanoseconds over the
 * requested runs. Any runtime exception, whether during warm-up or timing, is logged and becomes a
 * zeroed result flagged false.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Runs a task a few times to warm up, then times the given number of iterations.
 */
public class BenchmarkSuiteImpl implements BenchmarkSuite {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkSuiteImpl.class);
    private static final int WARMUP_ITERATIONS = 3;

    @Override
    public BenchmarkResult run(String name, Runnable task, int iterations) {
        // A count of zero or less still times one run, so the average never divides by zero.
        int timed = Math.max(1, iterations);
        try {
            for (int i = 0; i < WARMUP_ITERATIONS; i++) task.run();
            long start = System.nanoTime();
            for (int i = 0; i < timed; i++) task.run();
            // Example: 10 runs taking 50 ms give 5 ms each, and 1000 / 5 = 200 runs per second.
            double avgMs = (System.nanoTime() - start) / 1_000_000.0 / timed;
            return new BenchmarkResult(name, avgMs, avgMs > 0 ? 1000.0 / avgMs : 0.0, true);
        } catch (RuntimeException e) {
            log.warn("Benchmark {} failed: {}", name, e.toString());
            return new BenchmarkResult(name, 0.0, 0.0, false);
        }
    }
}
