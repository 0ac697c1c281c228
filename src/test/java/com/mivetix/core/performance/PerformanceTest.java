/*
 * Tests the performance layer through its public calls. One FrameTimeMonitor and one
 * ProfileManagerImpl are shared with an AdaptiveQualityEngine, so a frame time recorded on the
 * monitor changes what the engine decides, and the profile it switches to can be read back from
 * the manager. Frame times are passed in nanoseconds. Further tests cover the hardware-based
 * profile suggestion, a metrics snapshot built over the same monitor, a file-backed profile store
 * reopened from disk, and the standard benchmark suite.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerformanceTest {

    /**
     * Nanoseconds per millisecond. recordFrame takes nanoseconds, so 25 * MS is a 25 ms frame, or
     * 40 fps.
     */
    private static final long MS = 1_000_000L;

    private final FrameTimeMonitor frames = new FrameTimeMonitor();
    private final ProfileManagerImpl profiles = new ProfileManagerImpl();
    private final AdaptiveQualityEngine engine = new AdaptiveQualityEngine(frames, profiles, new ResourceMonitor(),
            new HardwareInfo(8, 16384, 0));

    /**
     * Clears the engine's adjustment history after each test, so no recorded adjustment carries
     * into the next test's history count.
     */
    @AfterEach
    void clearHistory() {
        engine.resetHistory();
    }

    @Test
    void lowFpsDegradesThenCoolsDown() {
        // A 25 ms frame is 40 fps. The engine must degrade: render distance 8, target 50 fps, and
        // a profile renamed "Medium (auto-low)".
        frames.recordFrame(25 * MS);
        AdaptiveQualityEngine.Adjustment adjustment = engine.evaluate();
        assertEquals("DEGRADE", adjustment.direction());
        assertEquals(8, adjustment.toRenderDistance());
        assertEquals(50, profiles.getActive().targetFps());
        assertEquals("Medium (auto-low)", profiles.getActive().name());

        // A 100 ms frame (10 fps) is even slower, yet evaluate returns null right after an
        // adjustment. The history still holds only the first change, so the engine does not adjust
        // again at once.
        frames.recordFrame(100 * MS);
        assertNull(engine.evaluate());
        assertEquals(1, engine.getHistory().size());
    }

    @Test
    void highFpsImprovesAndInBandKeeps() {
        // 16.667 ms is about 60 fps and must fall inside the band, leaving the active profile at
        // MEDIUM with no adjustment.
        frames.recordFrame(16_667_000L);
        assertNull(engine.evaluate());
        assertEquals(PerformanceProfile.MEDIUM, profiles.getActive());

        // 5 ms is 200 fps, which must step quality up to render distance 12 and target 70.
        frames.recordFrame(5 * MS);
        AdaptiveQualityEngine.Adjustment adjustment = engine.evaluate();
        assertEquals("IMPROVE", adjustment.direction());
        assertEquals(12, profiles.getActive().renderDistance());
        assertEquals(70, profiles.getActive().targetFps());
    }

    @Test
    void hardwareSuggestionsAndDetection() {
        // Either too few cores (2 with 16 GB) or too little RAM (8 cores with 2 GB) alone yields
        // LOW. The higher tiers need both values to rise.
        assertEquals(PerformanceProfile.LOW, suggestion(2, 16384));
        assertEquals(PerformanceProfile.LOW, suggestion(8, 2048));
        assertEquals(PerformanceProfile.MEDIUM, suggestion(4, 8192));
        assertEquals(PerformanceProfile.HIGH, suggestion(8, 8192));
        assertEquals(PerformanceProfile.ULTRA, suggestion(16, 32768));

        HardwareDetector detector = new HardwareDetector();
        HardwareInfo detected = detector.detectFresh();
        assertEquals(Runtime.getRuntime().availableProcessors(), detected.cpuCores());
        assertTrue(detected.totalRamMb() > 0);
        // A freshly detected machine reports its core count from the JVM and must say its GPU
        // memory is unknown.
        assertTrue(detected.summary().contains("GPU memory unknown"));
        assertTrue(Set.of("LOW", "MEDIUM", "HIGH", "ULTRA").contains(detector.classifyTier()));
        // The detector's tier and the engine's suggestion for the same detected hardware must
        // agree, compared as upper-case profile names.
        assertEquals(detector.classifyTier(),
                new AdaptiveQualityEngine(frames, profiles, new ResourceMonitor(), detected)
                        .suggestProfileForHardware().name().toUpperCase());
    }

    /**
     * Builds a throwaway engine over the given cores and RAM, reusing the shared monitor and
     * manager, and returns only its suggestion.
     */
    private PerformanceProfile suggestion(int cores, long ramMb) {
        return new AdaptiveQualityEngine(frames, profiles, new ResourceMonitor(), new HardwareInfo(cores, ramMb, 0))
                .suggestProfileForHardware();
    }

    @Test
    void metricsSnapshot() {
        PerformanceMetrics metrics = new PerformanceMetrics(frames, new ResourceMonitor());
        // The same times go to both the monitor and the metrics object, so whichever history the
        // snapshot reads holds the same 100 frames.
        for (int i = 0; i < 99; i++) {
            frames.recordFrame(10 * MS);
            metrics.recordFrame(10 * MS);
        }
        frames.recordFrame(50 * MS);
        metrics.recordFrame(50 * MS);
        metrics.increment("chunks", 3);

        PerformanceMetrics.MetricsSnapshot snapshot = metrics.snapshot();
        // Worked numbers: the last frame is 50 ms, giving current fps 1000/50 = 20. The slowest 1%
        // of 100 frames is that one frame, also 20. The mean is (99*10 + 50)/100 = 10.4 ms, or
        // about 96.15 fps.
        assertEquals(20f, snapshot.currentFps(), 0.01f);
        assertEquals(20f, snapshot.onePercentLow(), 0.01f);
        assertEquals(1000f / 10.4f, snapshot.averageFps(), 0.01f);
        assertEquals(10.4, snapshot.averageFrameTimeMs(), 1e-9);
        assertEquals(3L, snapshot.counters().get("chunks"));
        assertTrue(snapshot.maxMemoryMb() > 0 && snapshot.threadCount() > 0);
        assertTrue(snapshot.isLowFps());
    }

    @Test
    void profileStorePersists(@TempDir Path dir) {
        Path file = dir.resolve("profiles/profiles.txt");
        PerformanceProfileStore store = new PerformanceProfileStore(file);
        // The file's parent directory does not exist yet. The name contains '|', and it must come
        // back unchanged after the store is reopened.
        store.save("mine", PerformanceProfile.HIGH.withName("Mine|90").withTargetFps(90));
        store.save("low", PerformanceProfile.LOW);

        PerformanceProfileStore reopened = new PerformanceProfileStore(file);
        PerformanceProfile mine = reopened.load("mine");
        assertEquals("Mine|90", mine.name());
        assertEquals(90, mine.targetFps());
        assertEquals(PerformanceProfile.HIGH.renderDistance(), mine.renderDistance());
        assertEquals(Set.of("mine", "low"), Set.copyOf(reopened.listProfileNames()));

        assertTrue(reopened.delete("low"));
        // Deleting a name that is already gone returns false rather than throwing.
        assertFalse(reopened.delete("low"));
        assertEquals(List.of("mine"), new PerformanceProfileStore(file).listProfileNames());
    }

    @Test
    void standardizedBenchmarks() {
        StandardizedBenchmarks benchmarks = new StandardizedBenchmarks(new BenchmarkSuiteImpl());
        assertEquals(5, benchmarks.runStandardSuite().size());
        List<BenchmarkSuite.BenchmarkResult> render = benchmarks.runRenderBenchmark();
        assertTrue(render.stream().allMatch(BenchmarkSuite.BenchmarkResult::passed));

        // Returns the latest cpu_float_ops result, recorded by the earlier suite runs. An unknown
        // name gives null.
        BenchmarkSuite.BenchmarkResult latest = benchmarks.getLatestResult("cpu_float_ops");
        assertTrue(latest.passed() && latest.avgMs() > 0 && latest.opsPerSec() > 0);
        assertNull(benchmarks.getLatestResult("unknown"));
        String report = benchmarks.generateSummaryReport();
        assertTrue(report.contains("-- render --") && report.contains("hash_map_operations"));

        // A benchmark body that throws must come back as a failed result instead of the exception
        // reaching the caller.
        assertFalse(new BenchmarkSuiteImpl().run("broken", () -> { throw new IllegalStateException(); }, 5).passed());
    }
}
