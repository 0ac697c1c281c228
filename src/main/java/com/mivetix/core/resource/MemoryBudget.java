package com.mivetix.core.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Tracks resource memory at runtime against a configurable byte budget.
 *
 * <p>Each resource reserves an <i>estimated</i> number of bytes; this class never
 * inspects real heap usage. A reservation that would push the tracked total over the
 * budget is rejected and reported through the {@link #setOnExceeded} listener so
 * callers can evict something and retry. All accounting is thread-safe.</p>
 */
public class MemoryBudget {

    /**
     * Event fired when a reservation is rejected because it would exceed the budget.
     *
     * @param label          the requesting consumer's label
     * @param requestedBytes the bytes that were requested
     * @param usedBytes      the budget's used bytes at the time of rejection
     * @param budgetBytes    the configured byte budget
     * @param reason         human-readable explanation
     */
    public record BudgetEvent(String label, long requestedBytes, long usedBytes, long budgetBytes, String reason) {}

    private final long budgetBytes;
    private final AtomicLong usedBytes = new AtomicLong();
    private final Map<String, AtomicLong> reservations = new ConcurrentHashMap<>();
    private volatile Consumer<BudgetEvent> onExceeded = event -> {};

    /**
     * Creates a budget tracker with the given byte budget.
     *
     * @param budgetBytes the maximum tracked bytes allowed (must be &gt;= 0)
     */
    public MemoryBudget(long budgetBytes) {
        if (budgetBytes < 0) {
            throw new IllegalArgumentException("budgetBytes must not be negative");
        }
        this.budgetBytes = budgetBytes;
    }

    /** @return the configured byte budget */
    public long budgetBytes() {
        return budgetBytes;
    }

    /**
     * Attempts to reserve {@code bytes} for {@code label}. The reservation succeeds only
     * if it keeps the total within budget; otherwise nothing is changed and the
     * {@link #setOnExceeded} listener is fired.
     *
     * @param label the consumer's label (a resource id)
     * @param bytes the bytes to reserve (must be &gt;= 0)
     * @return {@code true} if the reservation was accepted
     */
    public boolean reserve(String label, long bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("bytes must not be negative");
        }
        // A null label shares the key used by an empty label.
        String key = label != null ? label : "";
        // Adding before the check needs no lock: concurrent callers see each other's bytes. Until
        // the rollback below, a rejected amount still counts, so a racing reservation can also be
        // refused.
        long projected = usedBytes.addAndGet(bytes);
        if (projected <= budgetBytes) {
            // Per-label amounts accumulate: two reservations of 100 under one label hold 200.
            // compute adds under the map's lock, so a release dropping the label cannot lose it.
            reservations.compute(key, (k, held) -> {
                AtomicLong counter = held != null ? held : new AtomicLong();
                counter.addAndGet(bytes);
                return counter;
            });
            return true;
        }
        // Over budget: roll back and notify.
        usedBytes.addAndGet(-bytes);
        // usedBytes is read after the rollback, so the event excludes the rejected bytes. The
        // listener runs on the calling thread, and an exception from it leaves reserve.
        onExceeded.accept(new BudgetEvent(key, bytes, usedBytes.get(), budgetBytes,
                "reservation of " + bytes + " bytes would exceed the budget"));
        return false;
    }

    /**
     * Releases up to {@code bytes} for {@code label}. When the label holds a reservation,
     * the amount is clamped to that reservation.
     *
     * @param label the consumer's label
     * @param bytes the bytes to release
     * @return the budget's used bytes after the release
     */
    public long release(String label, long bytes) {
        // Zero or negative amounts change nothing.
        if (bytes <= 0) {
            return usedBytes.get();
        }
        String key = label != null ? label : "";
        AtomicLong reservation = reservations.get(key);
        // A label with no reservation frees nothing, so other labels keep their bytes.
        long freed = 0;
        if (reservation != null) {
            // Free at most what this label actually reserved.
            synchronized (reservation) {
                long current = reservation.get();
                // Example: a label holding 300 that releases 500 frees 300 and drops to 0.
                freed = Math.min(bytes, Math.max(0, current));
                reservation.addAndGet(-freed);
            }
            if (reservation.get() <= 0) {
                // Checked again under the map's lock, so a reserve adding meanwhile keeps the label.
                reservations.computeIfPresent(key, (k, held) -> held.get() <= 0 ? null : held);
            }
        }
        long used = usedBytes.addAndGet(-freed);
        return Math.max(0, used);
    }

    /**
     * Releases the entire reservation held by {@code label}.
     *
     * @param label the consumer's label
     */
    public void releaseAll(String label) {
        String key = label != null ? label : "";
        AtomicLong reservation = reservations.remove(key);
        if (reservation != null) {
            long held = reservation.getAndSet(0);
            usedBytes.addAndGet(-held);
        }
    }

    /** @return the currently reserved bytes across all labels */
    public long usedBytes() {
        return Math.max(0, usedBytes.get());
    }

    /** @return the bytes still available before the budget is reached */
    public long remainingBytes() {
        return Math.max(0, budgetBytes - usedBytes.get());
    }

    /**
     * Returns the utilisation percentage of the budget, rounded to one decimal
     * (0 if the budget is 0).
     *
     * @return the utilisation percentage
     */
    public double utilizationPercent() {
        if (budgetBytes == 0) {
            return 0.0;
        }
        // Example: 1234 of 5000 bytes gives round(246.8) = 247, then 24.7.
        return Math.round(usedBytes.get() * 1000.0 / budgetBytes) / 10.0;
    }

    /**
     * Returns the bytes currently reserved by {@code label}.
     *
     * @param label the consumer's label
     * @return the reserved bytes (0 if unknown)
     */
    public long reservedFor(String label) {
        AtomicLong reservation = reservations.get(label != null ? label : "");
        return reservation != null ? reservation.get() : 0;
    }

    /**
     * Sets the listener fired when a reservation would exceed the budget.
     *
     * @param listener the listener, or {@code null} to clear it
     */
    public void setOnExceeded(Consumer<BudgetEvent> listener) {
        this.onExceeded = listener != null ? listener : event -> {};
    }

    /** @return the number of distinct labels currently holding a reservation */
    public int reservationCount() {
        return reservations.size();
    }

    /** Resets all accounting. */
    public void reset() {
        reservations.clear();
        usedBytes.set(0);
    }
}
