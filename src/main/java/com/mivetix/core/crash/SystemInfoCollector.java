/*
 * Builds an ordered string map of host and JVM facts (OS, Java properties, memory, uptime, CPU
 * load, disk space) for crash reports. Each probe is isolated: property reads go through put,
 * which drops null or blank values and swallows any throwable, while the management and disk
 * probes each sit in their own try block, so a failing probe only leaves its own keys out instead
 * of aborting collection.
 */
package com.mivetix.core.crash;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects system information for crash reports (OS, Java, memory, CPU, disk).
 */
public final class SystemInfoCollector {

    private SystemInfoCollector() {}

    /**
     * Returns a fresh LinkedHashMap on each call, so keys keep the grouped order in which they are
     * added.
     */
    public static Map<String, String> collect() {
        Map<String, String> info = new LinkedHashMap<>();

        // OS
        put(info, "osName", () -> System.getProperty("os.name"));
        put(info, "osVersion", () -> System.getProperty("os.version"));
        put(info, "osArch", () -> System.getProperty("os.arch"));
        // Checks for "win" before "mac"; any other name, including an unset os.name read as empty,
        // maps to linux.
        put(info, "osFamily", () -> {
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) return "windows";
            if (os.contains("mac")) return "macos";
            return "linux";
        });

        // Java
        put(info, "javaVersion", () -> System.getProperty("java.version"));
        put(info, "javaVendor", () -> System.getProperty("java.vendor"));
        put(info, "javaHome", () -> System.getProperty("java.home"));
        put(info, "javaVmName", () -> System.getProperty("java.vm.name"));
        put(info, "javaVmVersion", () -> System.getProperty("java.vm.version"));
        put(info, "javaRuntime", () -> System.getProperty("java.runtime.version"));
        put(info, "fileEncoding", () -> System.getProperty("file.encoding"));
        put(info, "userTimezone", () -> System.getProperty("user.timezone"));
        put(info, "userLanguage", () -> System.getProperty("user.language"));
        put(info, "userCountry", () -> System.getProperty("user.country"));
        put(info, "userDir", () -> System.getProperty("user.dir"));

        // Runtime
        Runtime rt = Runtime.getRuntime();
        info.put("processors", String.valueOf(rt.availableProcessors()));
        // Integer division truncates to whole mebibytes, e.g. 1610612735 bytes / 1024 / 1024 =
        // 1535.
        info.put("maxMemoryMb", String.valueOf(rt.maxMemory() / 1024 / 1024));
        info.put("totalMemoryMb", String.valueOf(rt.totalMemory() / 1024 / 1024));
        info.put("freeMemoryMb", String.valueOf(rt.freeMemory() / 1024 / 1024));

        // JVM uptime and name
        try {
            RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
            info.put("processUptimeMs", String.valueOf(runtimeBean.getUptime()));
            info.put("jvmName", runtimeBean.getName());
        } catch (Throwable ignored) {
        }

        // CPU load
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            // A negative value means the load average is unavailable on this platform; it is
            // recorded unchanged.
            info.put("systemLoadAverage", String.valueOf(osBean.getSystemLoadAverage()));
            if (osBean instanceof com.sun.management.OperatingSystemMXBean sunOsBean) {
                // getCpuLoad yields a 0.0 to 1.0 fraction, scaled and rounded to a percentage,
                // e.g. 0.234 becomes 23.
                info.put("cpuLoadPercent", String.valueOf(Math.round(sunOsBean.getCpuLoad() * 100.0)));
                // Process CPU time is in nanoseconds; dividing by 1_000_000 truncates to
                // milliseconds.
                info.put("processCpuTimeMs",
                        String.valueOf(sunOsBean.getProcessCpuTime() / 1_000_000));
            }
        } catch (Throwable ignored) {
        }

        // Disk total and free
        try {
            // Falls back to the relative path "." when user.dir is unset.
            File dir = new File(System.getProperty("user.dir", "."));
            info.put("diskTotalMb", String.valueOf(dir.getTotalSpace() / 1024 / 1024));
            info.put("diskFreeMb", String.valueOf(dir.getFreeSpace() / 1024 / 1024));
        } catch (Throwable ignored) {
        }

        return info;
    }

    private static void put(Map<String, String> info, String key, SupplierWithException sup) {
        try {
            String val = sup.get();
            if (val != null && !val.isBlank()) {
                info.put(key, val);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike java.util.function.Supplier, lets a probe throw checked exceptions, which put then
     * discards.
     */
    @FunctionalInterface
    private interface SupplierWithException {
        String get() throws Exception;
    }
}
