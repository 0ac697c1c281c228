/*
 * Keeps thread-safe tallies of scans and of named finds: the record methods only increment
 * counters, and scanCount and structureCounts read them back for reporting.
 */
package com.mivetix.core.worldintelligence;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts the scans made and what they found, by name. */
public class WorldDiagnostics {

    private final AtomicLong scans = new AtomicLong();
    private final Map<String, AtomicLong> structuresFound = new ConcurrentHashMap<>();

    public void recordScan() {
        scans.incrementAndGet();
    }

    public void recordStructureFound(String name) {
        // computeIfAbsent creates the counter for a name on its first sighting. Two threads
        // finding a new name at once still share one counter, so no increment is lost.
        structuresFound.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
    }

    public long scanCount() {
        return scans.get();
    }

    /** How often each name was found, by name. */
    public Map<String, Long> structureCounts() {
        // The TreeMap sorts the copy by name, and each count is read once while copying. Later
        // increments do not show up in a map that has already been returned.
        Map<String, Long> counts = new TreeMap<>();
        structuresFound.forEach((name, count) -> counts.put(name, count.get()));
        return counts;
    }
}
