package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Thread-safe LRU (least-recently-used) cache bounded by both entry count and total
 * estimated bytes, with hit/miss/eviction/rejection statistics.
 *
 * <p>Backed by a {@link LinkedHashMap} in access-order mode. Two budgets are enforced:
 * a maximum entry count and a total byte budget (each value carries an explicit
 * {@code sizeBytes} estimate supplied by the caller). On {@link #put} the cache first
 * makes room by evicting least-recently-used entries, and rejects (without storing)
 * any single value whose size alone exceeds a positive byte budget.</p>
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class LruCache<K, V> {

    private static final Logger log = LoggerFactory.getLogger(LruCache.class);

    /** A cached value plus its estimated size in bytes. */
    public record Entry<V>(V value, int sizeBytes) {}

    private final LinkedHashMap<K, Entry<V>> map;
    private final Object lock = new Object();

    /**
     * Volatile so a listener set on any thread is seen by fireEvicted, which reads it outside the
     * lock.
     */
    private volatile BiConsumer<K, V> evictionListener = (k, v) -> {};

    private int maxEntries;
    private long maxBytes;
    /**
     * Equals the sum of sizeBytes over the entries; every path that adds or removes an entry
     * adjusts it under the lock.
     */
    private long usedBytes;

    private long hits;
    private long misses;
    private long evictions;
    private long oversizedRejections;

    /**
     * Creates a cache bounded by the given entry count and byte budget.
     *
     * @param maxEntries maximum number of entries (clamped to at least 1)
     * @param maxBytes   total estimated-byte budget (clamped to at least 0)
     */
    public LruCache(int maxEntries, long maxBytes) {
        this.maxEntries = Math.max(1, maxEntries);
        this.maxBytes = Math.max(0, maxBytes);
        // Access order: every map.get, including the one in peek, moves the key to the newest end,
        // so iteration runs eldest first.
        this.map = new LinkedHashMap<>(16, 0.75f, true);
    }

    /**
     * Returns the cached value for {@code key} and refreshes its recency, or {@code null}.
     * Updates the hit / miss counters.
     *
     * @param key the key
     * @return the cached value, or {@code null} if absent
     */
    public V get(K key) {
        synchronized (lock) {
            Entry<V> entry = map.get(key);
            if (entry == null) {
                misses++;
                return null;
            }
            hits++;
            return entry.value();
        }
    }

    /**
     * Returns the cached value without touching statistics.
     *
     * @param key the key
     * @return the cached value, or {@code null} if absent
     */
    public V peek(K key) {
        synchronized (lock) {
            Entry<V> entry = map.get(key);
            return entry != null ? entry.value() : null;
        }
    }

    /**
     * Stores {@code value} under {@code key}, evicting least-recently-used entries as
     * needed to respect the entry-count and byte budgets.
     *
     * @param key       the key
     * @param value     the value
     * @param sizeBytes the value's estimated size in bytes
     * @return {@code true} if the value was stored; {@code false} if it was rejected
     *         because it alone exceeds the byte budget
     */
    public boolean put(K key, V value, int sizeBytes) {
        // Negative estimates count as 0 so they cannot lower usedBytes.
        if (sizeBytes < 0) {
            sizeBytes = 0;
        }
        // Evicted pairs are gathered under the lock and the listener runs after it is released, so
        // a slow listener does not block other threads.
        List<Object[]> evicted = new ArrayList<>();
        boolean accepted;
        synchronized (lock) {
            // A single value larger than the entire budget can never be cached.
            if (maxBytes > 0 && sizeBytes > maxBytes) {
                // This return comes before the remove below, so an oversized put leaves any
                // previous value for the key in place.
                oversizedRejections++;
                log.warn("Cache entry '{}' ({} bytes) exceeds the {} byte budget - rejected",
                        key, sizeBytes, maxBytes);
                return false;
            }

            // Remove an existing entry under this key so byte/LRU accounting is exact.
            Entry<V> previous = map.remove(key);
            // Removing first keeps a replaced key from counting toward maxEntries or being evicted
            // as eldest; with 3 of 3 entries, replacing one evicts nothing.
            if (previous != null) {
                usedBytes -= previous.sizeBytes();
            }

            // Evict LRU entries until both budgets have room for the new value.
            while (!map.isEmpty()
                    && (map.size() + 1 > maxEntries
                            || (usedBytes + sizeBytes) > maxBytes)) {
                // The loop stops once the map is empty, so an accepted value is always stored.
                // With maxBytes 0 nothing is rejected above, yet any positive size evicts every
                // other entry, so the cache then holds one entry. Example: maxEntries 3 with 3
                // entries evicts one eldest for a new key.
                evictEldest(evicted);
            }

            map.put(key, new Entry<>(value, sizeBytes));
            usedBytes += sizeBytes;
            accepted = true;
        }
        fireEvicted(evicted);
        return accepted;
    }

    /**
     * Removes the entry for {@code key}.
     *
     * @param key the key
     * @return the removed value, or {@code null} if absent
     */
    public V remove(K key) {
        synchronized (lock) {
            Entry<V> entry = map.remove(key);
            if (entry != null) {
                usedBytes -= entry.sizeBytes();
            }
            return entry != null ? entry.value() : null;
        }
    }

    /**
     * Returns whether {@code key} is cached (does not update recency).
     *
     * @param key the key
     * @return {@code true} if present
     */
    public boolean containsKey(K key) {
        synchronized (lock) {
            return map.containsKey(key);
        }
    }

    /** Removes every entry and resets the used-byte counter (statistics are kept). */
    public void clear() {
        synchronized (lock) {
            map.clear();
            usedBytes = 0;
        }
    }

    /** @return the number of cached entries */
    public int size() {
        synchronized (lock) {
            return map.size();
        }
    }

    /** @return the total estimated bytes currently held */
    public long usedBytes() {
        synchronized (lock) {
            return usedBytes;
        }
    }

    /** @return the maximum entry count */
    public int maxEntries() {
        return maxEntries;
    }

    /** @return the byte budget */
    public long maxBytes() {
        return maxBytes;
    }

    /**
     * Returns an immutable snapshot of the cached keys in least-recently-used order
     * (eldest first).
     *
     * @return the key set
     */
    public Set<K> keys() {
        synchronized (lock) {
            // The copy is an insertion-ordered map built in the current eldest-first order;
            // copying does not change recency, and later puts do not show in it.
            return Collections.unmodifiableSet(new LinkedHashMap<>(map).keySet());
        }
    }

    /**
     * Lowers or raises the entry budget at runtime, evicting immediately if shrinking.
     *
     * @param maxEntries new maximum entry count (clamped to at least 1)
     */
    public void setMaxEntries(int maxEntries) {
        List<Object[]> evicted = new ArrayList<>();
        synchronized (lock) {
            this.maxEntries = Math.max(1, maxEntries);
            while (map.size() > this.maxEntries) {
                evictEldest(evicted);
            }
        }
        fireEvicted(evicted);
    }

    /**
     * Lowers or raises the byte budget at runtime, evicting immediately if shrinking.
     *
     * @param maxBytes new byte budget (clamped to at least 0)
     */
    public void setMaxBytes(long maxBytes) {
        List<Object[]> evicted = new ArrayList<>();
        synchronized (lock) {
            this.maxBytes = Math.max(0, maxBytes);
            // Eviction goes strictly by age, so zero-size entries older than a large one are
            // dropped too. Raising the budget evicts nothing.
            while (!map.isEmpty() && usedBytes > this.maxBytes) {
                evictEldest(evicted);
            }
        }
        fireEvicted(evicted);
    }

    /**
     * Sets a listener invoked (outside the lock) for every entry evicted by the LRU
     * policy, receiving {@code (key, value)}.
     *
     * @param listener the listener, or {@code null} to remove it
     */
    public void setEvictionListener(BiConsumer<K, V> listener) {
        // Null becomes a no-op so fireEvicted never has to check.
        this.evictionListener = listener != null ? listener : (k, v) -> {};
    }

    // ------------------------------------------------------------------ stats

    /** @return the total number of cache hits */
    public long hits() {
        synchronized (lock) {
            return hits;
        }
    }

    /** @return the total number of cache misses */
    public long misses() {
        synchronized (lock) {
            return misses;
        }
    }

    /** @return the total number of evictions performed */
    public long evictions() {
        synchronized (lock) {
            return evictions;
        }
    }

    /** @return the number of puts rejected because the value alone exceeded the budget */
    public long oversizedRejections() {
        synchronized (lock) {
            return oversizedRejections;
        }
    }

    /** Resets all hit / miss / eviction / rejection statistics (contents kept). */
    public void resetStats() {
        synchronized (lock) {
            hits = 0;
            misses = 0;
            evictions = 0;
            oversizedRejections = 0;
        }
    }

    /**
     * Returns a map of cache statistics.
     *
     * @return the statistics
     */
    public Map<String, Object> stats() {
        synchronized (lock) {
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("size", map.size());
            stats.put("usedBytes", usedBytes);
            stats.put("maxEntries", maxEntries);
            stats.put("maxBytes", maxBytes);
            stats.put("hits", hits);
            stats.put("misses", misses);
            stats.put("evictions", evictions);
            stats.put("oversizedRejections", oversizedRejections);
            return stats;
        }
    }

    /**
     * Returns the keys in least-recently-used order (eldest first) for eviction-order
     * inspection.
     *
     * @return the ordered keys
     */
    public List<K> keySnapshot() {
        synchronized (lock) {
            return new ArrayList<>(map.keySet());
        }
    }

    /** Removes the eldest entry, accounting bytes and stats; records it for listener firing. */
    private void evictEldest(List<Object[]> out) {
        // In access order the first key is the least recently used.
        Iterator<K> it = map.keySet().iterator();
        if (!it.hasNext()) {
            return;
        }
        K eldestKey = it.next();
        Entry<V> eldest = map.remove(eldestKey);
        if (eldest != null) {
            usedBytes -= eldest.sizeBytes();
        }
        evictions++;
        if (eldest != null) {
            out.add(new Object[]{eldestKey, eldest.value()});
        }
    }

    /** Fires the eviction listener for each evicted entry, outside the lock. */
    private void fireEvicted(List<Object[]> evicted) {
        if (evicted.isEmpty()) {
            return;
        }
        for (Object[] pair : evicted) {
            try {
                // The casts hold because only evictEldest fills this list, with a K key and a V
                // value.
                evictionListener.accept((K) pair[0], (V) pair[1]);
            } catch (Exception e) {
                log.warn("Cache eviction listener failed for '{}': {}", pair[0], e.toString());
            }
        }
    }
}
