package com.mivetix.core.monitoring;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleSupplier;

/**
 * A point-in-time measurement that is sampled on demand.
 *
 * <p>A gauge wraps a value source and reads the current value each time
 * {@link #value()} is called. Samples are counted so that observers can tell
 * whether a gauge has ever been sampled.
 */
public class Gauge {

    private final String id;
    private final DoubleSupplier source;
    private final AtomicLong samples = new AtomicLong();
    /**
     * Stays 0.0 until the first sample. Use sampleCount() to tell "never sampled" from a real
     * zero.
     */
    private volatile double lastValue;

    /**
     * Create a gauge backed by the given source.
     *
     * @param id     logical identifier of the gauge
     * @param source supplier returning the current measurement
     */
    public Gauge(String id, DoubleSupplier source) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        if (source == null) {
            throw new IllegalArgumentException("source must not be null");
        }
        this.id = id;
        this.source = source;
    }

    /** Create a gauge that always reports a fixed value. */
    public static Gauge constant(String id, double value) {
        // The value is captured once, so every sample returns it unchanged.
        return new Gauge(id, () -> value);
    }

    /** @return the current measurement; sampling the source each call. */
    public double value() {
        // Each call invokes the supplier, including any side effects it has. lastValue and the
        // sample count are updated separately, not as one atomic pair.
        double v = source.getAsDouble();
        lastValue = v;
        samples.incrementAndGet();
        return v;
    }

    /** @return the most recently observed value without re-sampling. */
    public double lastValue() {
        return lastValue;
    }

    /** @return how many times the source has been sampled. */
    public long sampleCount() {
        return samples.get();
    }

    public String id() {
        return id;
    }
}
