/*
 * Takes readings of heap use, heap limit, thread count and one-minute load from the running JVM.
 * Bytes become whole megabytes by integer division.
 */
package com.mivetix.core.performance;

import java.lang.management.ManagementFactory;

/**
 * Reads the JVM's memory, threads and the system load from the JDK.
 */
public class ResourceMonitor {

    private static final long MB = 1024L * 1024L;

    /** Memory figures in MB. */
    public record ResourceSnapshot(long usedMemory, long maxMemory, double memoryPercent, int threadCount,
                                   double systemLoad) {}

    public long usedMemoryMb() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the total heap minus its free part. For example, 1,610,612,736 bytes
        // becomes 1536 MB, and any remainder below a megabyte is dropped.
        return (runtime.totalMemory() - runtime.freeMemory()) / MB;
    }

    /** The system load average over the last minute, negative when the platform has none. */
    public double systemLoadAvg() {
        return ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
    }

    public int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public ResourceSnapshot snapshot() {
        long used = usedMemoryMb();
        long max = Runtime.getRuntime().maxMemory() / MB;
        // Example: 1536 MB used of a 4096 MB max gives 37.5. A max below one megabyte reads as 0,
        // and the guard then returns 0.0 instead of dividing.
        double percent = max > 0 ? used * 100.0 / max : 0.0;
        return new ResourceSnapshot(used, max, percent, ManagementFactory.getThreadMXBean().getThreadCount(),
                systemLoadAvg());
    }
}
