/*
 * Describes the host machine and classifies it. At most 2 cores or under 4096 MB is low end, and
 * at least 12 cores together with at least 16384 MB is high end. A machine in between, such as 4
 * cores with 8192 MB, is neither. detect fills the record from the running JVM.
 */
package com.mivetix.api.performance.hardware;

import java.lang.management.ManagementFactory;

/**
 * The machine's CPU cores, RAM and GPU memory (0 when unknown).
 */
public record HardwareInfo(int cpuCores, long totalRamMb, long gpuMemoryMb) {

    /** Few cores or little RAM. */
    public boolean isLowEnd() {
        return cpuCores <= 2 || totalRamMb < 4096;
    }

    /** Many cores and much RAM: more than the 8 cores and 8192 MB that make a HIGH machine. */
    public boolean isHighEnd() {
        return cpuCores >= 12 && totalRamMb >= 16384;
    }

    public String summary() {
        return cpuCores + " CPU cores, " + totalRamMb + " MB RAM, GPU memory "
                + (gpuMemoryMb > 0 ? gpuMemoryMb + " MB" : "unknown");
    }

    /**
     * Reads this machine's cores and physical RAM from the JDK (the heap limit where the platform
     * gives no RAM size). Plain Java can't read the GPU's memory, so it is 0, unknown.
     */
    public static HardwareInfo detect() {
        long ramBytes = ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os
                ? os.getTotalMemorySize() : Runtime.getRuntime().maxMemory();
        // Integer division floors to whole megabytes, so 17179869184 bytes give 16384 MB.
        return new HardwareInfo(Runtime.getRuntime().availableProcessors(), ramBytes / (1024 * 1024), 0);
    }
}
