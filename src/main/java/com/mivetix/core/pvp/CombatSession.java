/*
 * A combat session's hit and miss counts, averages and time span.
 */
package com.mivetix.core.pvp;

import java.time.Instant;

public record CombatSession(int hits, int misses, double averageCps, double averageReach,
                            Instant started, Instant ended) {

    /**
     * Hits over all attempts, as a fraction; 0 when there were none.
     */
    public double accuracy() {
        // For example, 3 hits and 1 miss give 0.75.
        return hits + misses > 0 ? (double) hits / (hits + misses) : 0;
    }
}
