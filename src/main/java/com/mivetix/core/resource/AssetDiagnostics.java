/*
 * Counts resource-pipeline events in named atomic counters, each created on first use. Each record
 * method adds to one counter, and getSnapshot reports a fixed list of counters plus the last
 * snapshot label. The asset ids passed in are not kept, so every count is a total.
 */
package com.mivetix.core.resource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe counters of the resource pipeline's outcomes.
 */
public class AssetDiagnostics {

    /**
     * Fixes both the set and the order of keys that getSnapshot reports. A name passed to add but
     * missing here would be counted yet never reported.
     */
    private static final String[] COUNTERS = {"cacheHits", "cacheMisses", "missingAssets", "corruptions",
            "loadFailures", "loadSuccesses", "unloads", "reloads", "bytesLoaded", "snapshots"};

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private volatile String lastSnapshot = "";

    private void add(String counter, long amount) {
        // computeIfAbsent creates each counter only once even when threads race, and addAndGet
        // makes each increment atomic.
        counters.computeIfAbsent(counter, k -> new AtomicLong()).addAndGet(amount);
    }

    public void recordCacheHit(String assetId) { add("cacheHits", 1); }
    public void recordCacheMiss(String assetId) { add("cacheMisses", 1); }
    public void recordMissingAsset(String assetId) { add("missingAssets", 1); }
    public void recordCorruption(String assetId) { add("corruptions", 1); }
    public void recordLoadFailure(String assetId) { add("loadFailures", 1); }
    public void recordLoadSuccess(String assetId) { add("loadSuccesses", 1); }
    public void recordUnload(String assetId) { add("unloads", 1); }
    public void recordReload(String assetId) { add("reloads", 1); }
    public void recordBytesLoaded(long bytes) { add("bytesLoaded", bytes); }

    /** Marks a point in the service's life, such as "shutdown". */
    public void recordSnapshot(String label) {
        add("snapshots", 1);
        lastSnapshot = label;
    }

    /** Every counter (zero when never recorded) and the label of the last snapshot. */
    public Map<String, Object> getSnapshot() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        // Counters are read one at a time, so during concurrent recording the values may come from
        // slightly different moments.
        for (String counter : COUNTERS) {
            AtomicLong value = counters.get(counter);
            snapshot.put(counter, value == null ? 0L : value.get());
        }
        snapshot.put("lastSnapshot", lastSnapshot);
        return snapshot;
    }
}
