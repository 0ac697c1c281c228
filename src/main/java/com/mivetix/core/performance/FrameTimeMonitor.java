/*
 * Keeps frame times in a ring buffer: next is the slot the following frame goes into, and count is
 * how many slots are filled. Every method is synchronized, so recording and reading can happen on
 * different threads.
 */
package com.mivetix.core.performance;

import java.util.Arrays;

/**
 * Frame rates from the frame times that the game's render loop records, over the last
 * {@value #WINDOW} frames.
 */
public class FrameTimeMonitor {

    private static final int WINDOW = 1000;

    private final long[] frameNanos = new long[WINDOW];
    private int next;
    private int count;

    /** Records the time one frame took to render. */
    public synchronized void recordFrame(long frameTimeNanos) {
        // Zero or negative times are dropped, so fps never divides by zero or turns negative.
        if (frameTimeNanos <= 0) return;
        frameNanos[next] = frameTimeNanos;
        next = (next + 1) % WINDOW;
        count = Math.min(WINDOW, count + 1);
    }

    /** The rate of the last frame; 0 before any frame. */
    public synchronized float currentFps() {
        return count == 0 ? 0f : fps(frameNanos[(next + WINDOW - 1) % WINDOW]);
    }

    /** Frames per second over the window; 0 before any frame. */
    public synchronized float averageFps() {
        if (count == 0) return 0f;
        long total = 0;
        for (int i = 0; i < count; i++) total += frameNanos[i];
        // Gives the rate of the mean frame time, not the mean of the rates. Frames of 10 ms and 30
        // ms average 20 ms, which is 50 fps rather than 66.7.
        return fps((double) total / count);
    }

    /** The average rate of the slowest 1% of the window's frames (at least one); 0 before any frame. */
    public synchronized float onePercentLow() {
        if (count == 0) return 0f;
        long[] sorted = Arrays.copyOf(frameNanos, count);
        Arrays.sort(sorted);
        // With 250 frames the slowest 2 are averaged; with fewer than 200, only the single slowest
        // is. Sorting a copy leaves the ring order intact.
        int slowest = Math.max(1, count / 100);
        long total = 0;
        for (int i = count - slowest; i < count; i++) total += sorted[i];
        return fps((double) total / slowest);
    }

    private static float fps(double frameNanos) {
        return (float) (1_000_000_000.0 / frameNanos);
    }
}
