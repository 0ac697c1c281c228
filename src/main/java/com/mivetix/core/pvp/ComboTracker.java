/*
 * Counts consecutive hits as a combo, which a miss or a gap of more than three seconds since the
 * last hit ends. Each ended combo of at least one hit goes into a history used for the average,
 * and maxCombo follows the highest count reached, including a combo still running. Timeouts are
 * noticed only when registerHit or getCurrentCombo runs, so the history lags until one of them is
 * called.
 */
package com.mivetix.core.pvp;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ComboTracker {

    private static final Logger log = LoggerFactory.getLogger(ComboTracker.class);
    /**
     * A gap of exactly 3000 ms still continues the combo; only a longer gap ends it.
     */
    private static final long COMBO_TIMEOUT_MS = 3000;

    private int currentCombo = 0;
    private int maxCombo = 0;
    private long lastHitTime = 0;
    private long comboStartTime = 0;
    private final List<Integer> comboHistory = new ArrayList<>();

    public void registerHit() {
        long now = System.currentTimeMillis();

        // Checked before counting this hit: hits at t=0 and t=3500 store a combo of 1 in the
        // history, then start a new combo at 1. On the very first hit currentCombo is 0, so no
        // combo is closed.
        if (now - lastHitTime > COMBO_TIMEOUT_MS && currentCombo > 0) {
            endCombo();
        }

        if (currentCombo == 0) {
            comboStartTime = now;
        }

        currentCombo++;
        lastHitTime = now;

        // Updated on every hit, so the maximum already reflects a combo that has not ended yet.
        if (currentCombo > maxCombo) {
            maxCombo = currentCombo;
        }

        log.debug("Hit registered: combo={}, max={}", currentCombo, maxCombo);
    }

    public void registerMiss() {
        endCombo();
    }

    private void endCombo() {
        // A zero count is never stored, so repeated misses add nothing to the history.
        if (currentCombo > 0) {
            comboHistory.add(currentCombo);
            log.info("Combo ended: {} hits", currentCombo);
        }
        currentCombo = 0;
    }

    public int getCurrentCombo() {
        long now = System.currentTimeMillis();
        // This getter also closes a timed-out combo, moving it into the history.
        if (now - lastHitTime > COMBO_TIMEOUT_MS && currentCombo > 0) {
            endCombo();
        }
        return currentCombo;
    }

    public int getMaxCombo() {
        return maxCombo;
    }

    public double getAverageCombo() {
        if (comboHistory.isEmpty()) {
            return 0;
        }
        return comboHistory.stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    public List<Integer> getComboHistory() {
        return List.copyOf(comboHistory);
    }

    public void reset() {
        currentCombo = 0;
        maxCombo = 0;
        lastHitTime = 0;
        comboStartTime = 0;
        comboHistory.clear();
    }

    public long getComboDurationMs() {
        // Returns 0 with no open combo; otherwise the time since that combo's first hit.
        if (currentCombo == 0) {
            return 0;
        }
        return System.currentTimeMillis() - comboStartTime;
    }
}
