/*
 * Contract for timing a named task: the caller gives the iteration count and gets back averages
 * and a pass flag.
 */
package com.mivetix.api.performance.benchmark;

/**
 * Times a task over a number of iterations.
 */
public interface BenchmarkSuite {

    BenchmarkResult run(String name, Runnable task, int iterations);

    /** Mean time per iteration, iterations per second, and whether every iteration ran without failing. */
    record BenchmarkResult(String name, double avgMs, double opsPerSec, boolean passed) {}
}
