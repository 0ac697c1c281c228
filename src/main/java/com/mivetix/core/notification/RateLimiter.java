package com.mivetix.core.notification;

import java.time.Duration;
import java.time.Instant;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Thread-safe per-key rate limiter with automatic window expiry.
 */
public class RateLimiter {

    private final int maxEvents;
    private final Duration window;
    /**
     * Keeps one deque of accepted timestamps per key, oldest first. Idle keys stay in the map
     * until reset or resetAll.
     */
    private final Map<String, Deque<Instant>> events = new ConcurrentHashMap<>();

    public RateLimiter(int maxEvents, Duration window) {
        if (maxEvents <= 0) {
            throw new IllegalArgumentException("maxEvents must be positive");
        }
        if (window == null || window.isNegative() || window.isZero()) {
            throw new IllegalArgumentException("window must be positive");
        }
        this.maxEvents = maxEvents;
        this.window = window;
    }

    /**
     * Attempts to acquire the rate limit budget for a key. Returns true if
     * the event should proceed, false if the rate limit has been reached.
     *
     * @param key rate limit key (e.g. category name or source module)
     * @return true when the event is within budget
     */
    public boolean tryAcquire(String key) {
        String effectiveKey = normalize(key);
        Deque<Instant> queue = events.computeIfAbsent(effectiveKey, k -> new ConcurrentLinkedDeque<>());
        Instant cutoff = Instant.now().minus(window);
        // Evicting, checking and adding happen under one lock, so two callers at maxEvents - 1
        // cannot both pass.
        synchronized (queue) {
            // Evicts only timestamps strictly older than the cutoff. With maxEvents 3 and a 60s
            // window, a fourth call within 60s of the first returns false.
            while (!queue.isEmpty() && queue.peekFirst().isBefore(cutoff)) {
                queue.pollFirst();
            }
            // A refused call is not recorded, so calls that keep being refused do not extend the
            // limit.
            if (queue.size() >= maxEvents) {
                return false;
            }
            queue.addLast(Instant.now());
            return true;
        }
    }

    /**
     * Returns current usage count for a key.
     *
     * @param key rate limit key
     * @return number of events in the current window
     */
    public int count(String key) {
        Deque<Instant> queue = events.get(normalize(key));
        if (queue == null) {
            return 0;
        }
        Instant cutoff = Instant.now().minus(window);
        synchronized (queue) {
            // Counts without evicting. Only tryAcquire removes old timestamps.
            return (int) queue.stream().filter(t -> !t.isBefore(cutoff)).count();
        }
    }

    /**
     * Returns true if the key is currently rate-limited.
     *
     * @param key rate limit key
     * @return true when the limit has been reached
     */
    public boolean isLimited(String key) {
        Deque<Instant> queue = events.get(normalize(key));
        if (queue == null) {
            return false;
        }
        Instant cutoff = Instant.now().minus(window);
        synchronized (queue) {
            return queue.stream().filter(t -> !t.isBefore(cutoff)).count() >= maxEvents;
        }
    }

    /**
     * Resets the counter for a key.
     *
     * @param key rate limit key
     */
    public void reset(String key) {
        // Dropping the deque gives the key a full budget on its next tryAcquire.
        events.remove(normalize(key));
    }

    /**
     * Clears all rate limit state.
     */
    public void resetAll() {
        events.clear();
    }

    public int maxEvents() {
        return maxEvents;
    }

    public Duration window() {
        return window;
    }

    private static String normalize(String key) {
        // Null and blank keys all share the "unknown" budget.
        return (key == null || key.isBlank()) ? "unknown" : key;
    }
}
