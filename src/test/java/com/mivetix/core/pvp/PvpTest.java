/*
 * Checks the PvP trackers one at a time. CombatStats folds recorded CombatSession values into a
 * summary, ComboTracker ends a combo on a miss, and CpsCounter keeps a current and a peak click
 * rate.
 */
package com.mivetix.core.pvp;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PvpTest {

    @Test
    void combatSummaryPoolsAccuracy() {
        CombatStats stats = new CombatStats();
        assertEquals(0, stats.getSummary().totalSessions());
        Instant start = Instant.parse("2026-01-01T00:00:00Z");
        // The third constructor argument feeds avgCps: (8 + 6) / 2 = 7. Play time is 90.5 s + 10 s
        // = 100.5 s.
        stats.recordSession(new CombatSession(9, 1, 8, 3.0, start, start.plusMillis(90_500)));
        stats.recordSession(new CombatSession(0, 10, 6, 2.0, start, start.plusSeconds(10)));

        CombatStats.CombatSummary summary = stats.getSummary();
        // 9 hits out of 20 total attempts gives 0.45. The mean of the per-session rates, 0.9 and
        // 0.0, gives the same value here.
        assertEquals(0.45, summary.avgAccuracy(), 1e-9);
        assertEquals(7, summary.avgCps(), 1e-9);
        assertEquals(9, summary.bestSessionHits());
        assertEquals(10, summary.worstSessionMisses());
        assertEquals(100.5, summary.totalPlayTimeSeconds(), 1e-9);
    }

    @Test
    void comboEndsOnMiss() {
        ComboTracker combos = new ComboTracker();
        combos.registerHit();
        combos.registerHit();
        combos.registerHit();
        combos.registerMiss();
        // A miss with no running combo adds nothing, so the history holds only the finished 3-hit
        // combo. The running combo of 1 is not in it.
        combos.registerMiss();
        combos.registerHit();

        assertEquals(1, combos.getCurrentCombo());
        assertEquals(3, combos.getMaxCombo());
        assertEquals(List.of(3), combos.getComboHistory());
        combos.reset();
        assertEquals(0, combos.getMaxCombo());
    }

    @Test
    void clicksPerSecond() {
        CpsCounter cps = new CpsCounter();
        // Five clicks in a row count as 5 for both the current rate and the peak. resetPeak zeroes
        // only the peak.
        for (int i = 0; i < 5; i++) {
            cps.registerClick();
        }
        assertEquals(5, cps.getCurrentCps());
        assertEquals(5, cps.getPeakCps());
        cps.resetPeak();
        assertEquals(0, cps.getPeakCps());
    }
}
