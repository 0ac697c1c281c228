package com.mivetix.core.performance;

import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists performance profiles to disk.
 * Stores profiles as a key-value store in a text file.
 */
public class PerformanceProfileStore {

    private static final Logger log = LoggerFactory.getLogger(PerformanceProfileStore.class);

    /**
     * File line order follows this map's iteration, not the order of saves.
     */
    private final Map<String, PerformanceProfile> profiles = new ConcurrentHashMap<>();
    private final Path storagePath;

    public PerformanceProfileStore(Path storagePath) {
        this.storagePath = storagePath;
        // Loading happens in the constructor, so entries already in the file are available at
        // once.
        loadFromDisk();
    }

    public PerformanceProfileStore() {
        // Relative path, resolved against the process working directory.
        this(Paths.get("hero_profiles.txt"));
    }

    /**
     * Save a profile under the given name.
     */
    public synchronized void save(String name, PerformanceProfile profile) {
        profiles.put(name, profile);
        // Every save rewrites the whole file.
        persistToDisk();
        log.info("Saved performance profile: {}", name);
    }

    /**
     * Load a profile by name.
     */
    public synchronized PerformanceProfile load(String name) {
        return profiles.get(name);
    }

    /**
     * Delete a profile by name.
     */
    public synchronized boolean delete(String name) {
        PerformanceProfile removed = profiles.remove(name);
        if (removed != null) {
            persistToDisk();
            log.info("Deleted performance profile: {}", name);
            return true;
        }
        return false;
    }

    /**
     * Get all profile keys.
     */
    public synchronized List<String> listProfileNames() {
        return List.copyOf(profiles.keySet());
    }

    /**
     * Get all stored profiles.
     */
    public synchronized Map<String, PerformanceProfile> getAllProfiles() {
        return Map.copyOf(profiles);
    }

    /**
     * Number of stored profiles.
     */
    public synchronized int count() {
        return profiles.size();
    }

    /**
     * Persist all profiles to disk, one per line in the pipe-separated format
     * key|name|rd|shadow|particles|culling|vsync|targetFps|maxFps|fov|aa|texture|clouds|fog.
     */
    private void persistToDisk() {
        try {
            // A bare filename has no parent, so no directory is created.
            if (storagePath.getParent() != null) {
                Files.createDirectories(storagePath.getParent());
            }
            // Opening truncates the file, and all entries are written again.
            try (BufferedWriter writer = Files.newBufferedWriter(storagePath)) {
                for (Map.Entry<String, PerformanceProfile> entry : profiles.entrySet()) {
                    PerformanceProfile p = entry.getValue();
                    // Locale.ROOT keeps '.' as the decimal point so Double.parseDouble can read it
                    // back. Particles keep two decimals, so 0.125 is stored as 0.13. The key and name
                    // are escaped, so a '|' in them does not shift fields on load.
                    writer.write(String.format(Locale.ROOT, "%s|%s|%d|%d|%.2f|%d|%b|%d|%d|%d|%d|%d|%b|%b%n",
                            escape(entry.getKey()),
                            escape(p.name()),
                            p.renderDistance(),
                            p.shadowQuality(),
                            p.particlesMultiplier(),
                            p.entityCullingRange(),
                            p.vsync(),
                            p.targetFps(),
                            p.maxFps(),
                            p.fov(),
                            p.antiAliasing(),
                            p.textureQuality(),
                            p.clouds(),
                            p.fog()));
                }
            }
        } catch (IOException e) {
            // The failure is only logged, and the in-memory map still holds the change.
            log.warn("Failed to persist profiles: {}", e.getMessage());
        }
    }

    /**
     * Load profiles from disk.
     */
    private void loadFromDisk() {
        if (!Files.exists(storagePath)) {
            return;
        }

        try {
            List<String> lines = Files.readAllLines(storagePath);
            for (String line : lines) {
                // The pipe is escaped because split takes a regex.
                String[] parts = line.split("\\|");
                // Lines with fewer than 14 fields are skipped, and extra fields are ignored. A
                // non-numeric field throws NumberFormatException, which is not caught here and so
                // escapes the constructor.
                if (parts.length >= 14) {
                    String key = unescape(parts[0]);
                    // The second argument is not stored in the file, so every restored profile
                    // gets the fixed text "Restored profile".
                    PerformanceProfile profile = new PerformanceProfile(
                            unescape(parts[1]), "Restored profile",
                            Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[3]),
                            Double.parseDouble(parts[4]),
                            Integer.parseInt(parts[5]),
                            Boolean.parseBoolean(parts[6]),
                            Integer.parseInt(parts[7]),
                            Integer.parseInt(parts[8]),
                            Integer.parseInt(parts[9]),
                            Integer.parseInt(parts[10]),
                            Integer.parseInt(parts[11]),
                            Boolean.parseBoolean(parts[12]),
                            Boolean.parseBoolean(parts[13])
                    );
                    profiles.put(key, profile);
                }
            }
            log.info("Loaded {} profiles from disk", profiles.size());
        } catch (IOException e) {
            log.warn("Failed to load profiles from disk: {}", e.getMessage());
        }
    }

    /** Percent-escapes '%' and the '|' field separator, so a key or name keeps its place in a line. */
    private static String escape(String field) {
        return field.replace("%", "%25").replace("|", "%7C");
    }

    /** Reverses {@link #escape(String)}. */
    private static String unescape(String field) {
        return field.replace("%7C", "|").replace("%25", "%");
    }

    /**
     * Clear all stored profiles.
     */
    public synchronized void clearAll() {
        profiles.clear();
        persistToDisk();
    }
}
