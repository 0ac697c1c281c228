/*
 * Measures clicks per second as the number of click timestamps inside a sliding one-second window,
 * kept oldest-first in a deque. Each click appends its time, drops entries older than the window
 * and raises the peak if the new count exceeds it. getCurrentCps prunes before counting, so it
 * falls as time passes while the peak holds until reset or resetPeak.
 */
package com.mivetix.core.pvp;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Deque;

public class CpsCounter {

    private static final Logger log = LoggerFactory.getLogger(CpsCounter.class);
    private static final long WINDOW_MS = 1000;

    private final Deque<Long> clickTimes = new ArrayDeque<>();
    private volatile double currentCps = 0;
    private volatile double peakCps = 0;

    public void registerClick() {
        long now = System.currentTimeMillis();
        clickTimes.addLast(now);
        cleanOldClicks(now);
        updateCps();
    }

    private void cleanOldClicks(long now) {
        // Timestamps are appended in order, so only the head needs checking; a click exactly 1000
        // ms old still counts.
        while (!clickTimes.isEmpty() && (now - clickTimes.peekFirst()) > WINDOW_MS) {
            clickTimes.pollFirst();
        }
    }

    private void updateCps() {
        currentCps = clickTimes.size();
        if (currentCps > peakCps) {
            peakCps = currentCps;
        }
    }

    public double getCurrentCps() {
        cleanOldClicks(System.currentTimeMillis());
        return clickTimes.size();
    }

    public double getPeakCps() {
        return peakCps;
    }

    public void reset() {
        clickTimes.clear();
        currentCps = 0;
        peakCps = 0;
    }

    public void resetPeak() {
        peakCps = 0;
    }

    /**
     * Does not prune first, so clicks older than the window stay counted until the next click or
     * getCurrentCps call.
     */
    public int getClickCount() {
        return clickTimes.size();
    }
}
