package com.mivetix.core.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Watches a config directory and fires a reload event when a JSON file
 * changes. Uses a debounced, interval-based scan (checking modification times).
 *
 * <p>The watcher is life-cycle aware - {@link #start()} begins the background
 * thread and {@link #stop()} shuts it down.
 */
public class ConfigHotReloader {

    private static final Logger log = LoggerFactory.getLogger(ConfigHotReloader.class);

    private final Path watchDir;

    /**
     * Fired when a watched file changes after the debounce window.
     *
     * @param file path of the changed JSON file
     * @param namespace parent-folder derived namespace
     * @param name file name without extension
     * @param timestamp epoch millis of the reload event
     */
    public record ReloadEvent(Path file, String namespace, String name, long timestamp) {}

    /**
     * Copy-on-write lets fire() iterate listeners while other threads add or remove them.
     */
    private final List<Consumer<ReloadEvent>> listeners = new CopyOnWriteArrayList<>();
    /**
     * knownFiles holds the last acknowledged mtime per file, set by seeding, firing or trigger.
     * pendingSince holds when an unacknowledged change was first seen.
     */
    private final Map<Path, Long> knownFiles = new ConcurrentHashMap<>();
    private final Map<Path, Long> pendingSince = new ConcurrentHashMap<>();
    private final Object lifecycleLock = new Object();
    private ScheduledExecutorService scheduler;

    private volatile long pollIntervalMs = 500;
    private volatile long debounceMs = 250;
    private volatile boolean running;
    private volatile boolean seeded;

    public ConfigHotReloader(Path watchDir) {
        this.watchDir = watchDir;
    }

    // ===== Configuration =====

    public Path watchDir() {
        return watchDir;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSeeded() {
        return seeded;
    }

    public void addListener(Consumer<ReloadEvent> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Consumer<ReloadEvent> listener) {
        listeners.remove(listener);
    }

    public int listenerCount() {
        return listeners.size();
    }

    /** @param debounceMs minimum quiet period before a change is fired (ms) */
    public void setDebounceMs(long debounceMs) {
        this.debounceMs = Math.max(0L, debounceMs);
    }

    /** @param pollIntervalMs scan interval (ms) when running in background */
    public void setPollIntervalMs(long pollIntervalMs) {
        // Floored at 50 ms. The value is read only in start(), so a change affects only the next
        // start.
        this.pollIntervalMs = Math.max(50L, pollIntervalMs);
    }

    // ===== Lifecycle =====

    /** Seeds the file index and starts the background scan thread. */
    public void start() {
        synchronized (lifecycleLock) {
            if (running) {
                return;
            }
            // The first scan records existing files without firing, so files present at start
            // produce no events. If watchDir is not yet a directory, seeding waits for the first
            // poll that finds it.
            pollOnce(); // seed without firing
            running = true;
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "hero-config-watcher");
                t.setDaemon(true);
                return t;
            });
            // The interval is captured here. debounceMs is re-read on every poll.
            scheduler.scheduleAtFixedRate(this::pollOnce, pollIntervalMs, pollIntervalMs, TimeUnit.MILLISECONDS);
            log.info("Config hot-reloader watching {} (poll={}ms, debounce={}ms)",
                     watchDir, pollIntervalMs, debounceMs);
        }
    }

    /** Stops the background scan thread. Safe to call multiple times. */
    public void stop() {
        synchronized (lifecycleLock) {
            if (!running) {
                return;
            }
            running = false;
            if (scheduler != null) {
                // shutdownNow may interrupt a poll in progress. Clearing the field lets a later
                // start() create a fresh executor.
                scheduler.shutdownNow();
                scheduler = null;
            }
            log.info("Config hot-reloader stopped");
        }
    }

    // ===== Polling =====

    /**
     * Performs a single scan for changed files, so callers can drive the
     * watcher synchronously.
     *
     * @return number of reload events fired in this pass
     */
    public int pollOnce() {
        if (!Files.isDirectory(watchDir)) {
            return 0;
        }
        Map<Path, Long> current = scan();
        if (!seeded) {
            knownFiles.putAll(current);
            seeded = true;
            return 0; // first pass only seeds the index
        }
        long now = System.currentTimeMillis();
        int fired = 0;
        for (Map.Entry<Path, Long> entry : current.entrySet()) {
            Path file = entry.getKey();
            Long previous = knownFiles.get(file);
            // A change is a newly seen file or a later mtime. An earlier mtime, such as a restored
            // file, is not treated as a change.
            if (previous == null || entry.getValue() > previous) {
                // putIfAbsent keeps the first detection time, so the window runs from first
                // detection and further writes do not extend it. With poll 500 and debounce 250, a
                // change seen at t=1000 fires at the t=1500 poll. A debounce of 0 fires on first
                // detection.
                Long since = pendingSince.putIfAbsent(file, now);
                long pending = since != null ? since : now;
                if (now - pending >= debounceMs) {
                    knownFiles.put(file, entry.getValue());
                    pendingSince.remove(file);
                    fire(file);
                    fired++;
                }
            }
        }
        // Forget pending changes of files that disappeared
        pendingSince.keySet().removeIf(path -> !current.containsKey(path));
        return fired;
    }

    /** Manually marks a file as changed and fires immediately. */
    public void trigger(Path file) {
        // Recording the current mtime keeps the next scan from firing again for the same change.
        // An unreadable file records 0.
        knownFiles.put(file, mtime(file));
        pendingSince.remove(file);
        fire(file);
    }

    /** Number of JSON files currently tracked by the watcher. */
    public int trackedFileCount() {
        return knownFiles.size();
    }

    // ===== Internal =====

    private Map<Path, Long> scan() {
        // On an IOException, also one thrown while walking (a folder removed mid-scan), the map
        // holds whatever was collected before the failure. Pending entries for files missing from
        // it are then dropped.
        Map<Path, Long> current = new ConcurrentHashMap<>();
        try (Stream<Path> walk = Files.walk(watchDir)) {
            walk.filter(Files::isRegularFile)
                .filter(p -> p.getFileName().toString().endsWith(".json"))
                .forEach(p -> current.put(p, mtime(p)));
        } catch (IOException | UncheckedIOException e) {
            log.warn("Config watch scan failed for {}: {}", watchDir, e.toString());
        }
        return current;
    }

    private long mtime(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            // An unreadable mtime maps to 0, which never counts as newer than a known mtime.
            return 0L;
        }
    }

    private void fire(Path file) {
        // The namespace is the parent folder's name, so files directly under watchDir get
        // watchDir's own folder name. Only the last extension is stripped: "a.b.json" gives "a.b".
        // A name starting with its only dot is kept whole.
        String namespace = "unknown";
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        Path parent = file.getParent();
        if (parent != null && parent.getFileName() != null) {
            namespace = parent.getFileName().toString();
        }
        ReloadEvent event = new ReloadEvent(file, namespace, name, System.currentTimeMillis());
        log.info("Config hot reload triggered: {}/{}", namespace, name);
        // A throwing listener is logged and does not stop later listeners.
        for (Consumer<ReloadEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                log.warn("Config hot-reload listener failed for {}: {}", file, e.toString());
            }
        }
    }
}
