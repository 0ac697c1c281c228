package com.mivetix.core.monitoring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Distribution tracker backed by fixed-boundary buckets.
 *
 * <p>Observations are placed into buckets identified by inclusive upper
 * bounds; the last bucket is always the overflow bucket above the highest
 * bound. In addition to bucket counters, the histogram keeps the most recent
 * {@code maxSamples} values so percentiles can be computed exactly
 * over the bounded window without unbounded memory growth.
 */
public class Histogram {

    private final String id;
    private final double[] bounds;   // sorted upper bounds, exclusive of overflow
    private final long[] bucketCounts; // bounds.length + 1 (last bucket = overflow)
    private final List<Double> samples;
    private final int maxSamples;
    private long count;
    private double sum;
    /**
     * The sentinels make the first record() replace both. The getters report 0.0 instead of them
     * while the histogram is empty.
     */
    private double min = Double.MAX_VALUE;
    private double max = -Double.MAX_VALUE;

    /**
     * Create a histogram with the given bucket upper bounds.
     *
     * @param id     logical identifier
     * @param bounds strictly-ascending upper bounds (e.g. {@code 1, 5, 10, 25, 50})
     */
    public Histogram(String id, double... bounds) {
        this(id, 10_000, bounds);
    }

    /**
     * Create a histogram keeping the most-recent {@code maxSamples} observations
     * for percentile calculations.
     *
     * @param id         logical identifier
     * @param maxSamples max number of samples retained (must be positive)
     * @param bounds     strictly-ascending upper bounds
     */
    public Histogram(String id, int maxSamples, double... bounds) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        if (maxSamples <= 0) {
            throw new IllegalArgumentException("maxSamples must be positive");
        }
        this.id = id;
        this.maxSamples = maxSamples;
        // The copy keeps later caller edits from unsorting the bounds. With no bounds, everything
        // lands in the single overflow bucket.
        this.bounds = bounds != null ? bounds.clone() : new double[0];
        for (int i = 1; i < this.bounds.length; i++) {
            if (this.bounds[i] <= this.bounds[i - 1]) {
                throw new IllegalArgumentException("bounds must be strictly ascending");
            }
        }
        this.bucketCounts = new long[this.bounds.length + 1];
        this.samples = new ArrayList<>();
    }

    /** Convenience factory for a frame-time histogram in millisecond buckets. */
    public static Histogram frameTimeHistogram() {
        return new Histogram("frame.time.ms", 8.0, 16.7, 33.4, 50.0, 100.0);
    }

    /** Record an observation. */
    public synchronized void record(double value) {
        count++;
        sum += value;
        if (value < min) min = value;
        if (value > max) max = value;
        bucketCounts[bucketIndex(value)]++;
        samples.add(value);
        // Keeps only the newest maxSamples values, so percentiles cover that window while count,
        // sum and buckets cover every observation.
        if (samples.size() > maxSamples) {
            samples.remove(0);
        }
    }

    private int bucketIndex(double value) {
        for (int i = 0; i < bounds.length; i++) {
            // Upper bounds are inclusive. With bounds 8 and 16.7, the value 8.0 lands in bucket 0.
            // NaN matches no bound and lands in overflow.
            if (value <= bounds[i]) {
                return i;
            }
        }
        return bounds.length;
    }

    /** @return total observations since creation or the last reset. */
    public synchronized long count() {
        return count;
    }

    public synchronized double sum() {
        return sum;
    }

    public synchronized double mean() {
        return count == 0 ? 0.0 : sum / count;
    }

    public synchronized double min() {
        return count == 0 ? 0.0 : min;
    }

    public synchronized double max() {
        return count == 0 ? 0.0 : max;
    }

    /**
     * Compute the requested percentile (0.0-100.0) over the retained samples.
     *
     * @param percentile value in [0, 100]
     * @return the percentile value, or 0.0 when no samples have been observed.
     */
    public synchronized double percentile(double percentile) {
        if (samples.isEmpty()) return 0.0;
        List<Double> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        // Linear interpolation between the closest ranks. For samples 10, 20, 30, 40 at p50, rank
        // = 0.5 * 3 = 1.5, giving 20 + 0.5 * (30 - 20) = 25. A percentile outside [0, 100]
        // produces an index outside the list and throws.
        double rank = (percentile / 100.0) * (sorted.size() - 1);
        int lower = (int) Math.floor(rank);
        int upper = (int) Math.ceil(rank);
        if (lower == upper) {
            return sorted.get(lower);
        }
        return sorted.get(lower) + (rank - lower) * (sorted.get(upper) - sorted.get(lower));
    }

    /**
     * Snapshot of the bucket counts. Keys are formatted "(prevBound,bound]"
     * with the last bucket "(bound,+Inf)".
     */
    public synchronized Map<String, Long> bucketSnapshot() {
        Map<String, Long> snapshot = new LinkedHashMap<>();
        String lower = "-Inf";
        for (int i = 0; i < bounds.length; i++) {
            String upper = formatBound(bounds[i]);
            snapshot.put("(" + lower + "," + upper + "]", bucketCounts[i]);
            lower = upper;
        }
        snapshot.put("(" + lower + ",+Inf)", bucketCounts[bounds.length]);
        return snapshot;
    }

    private static String formatBound(double value) {
        // Whole-number bounds print without ".0". frameTimeHistogram gives keys "(-Inf,8]",
        // "(8,16.7]", …, "(100,+Inf)".
        if (!Double.isInfinite(value) && value == Math.floor(value)) return String.valueOf((long) value);
        return String.valueOf(value);
    }

    /** @return the raw bucket-count array (length = bounds.length + 1). */
    public synchronized long[] buckets() {
        return bucketCounts.clone();
    }

    /** @return the bucket bounds. */
    public double[] bounds() {
        // Not synchronized, because bounds is final and never modified after construction.
        return bounds.clone();
    }

    /** Clear all observations; bucket boundaries are preserved. */
    public synchronized void reset() {
        count = 0;
        sum = 0;
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        samples.clear();
        Arrays.fill(bucketCounts, 0L);
    }

    public String id() {
        return id;
    }
}
