/*
 * Keeps blueprints in memory keyed by ID and mirrors them to one text file, one line per
 * blueprint. Saving, deleting a present ID and clearing each rewrite the whole file from the
 * current map, while reads touch only memory. Stored blueprints come back only through
 * loadFromDisk, which adds to whatever the map already holds. All public methods are synchronized
 * on the instance, so a rewrite never interleaves with another change.
 */
package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BlueprintSystem - Manages building blueprints and stores them in a text file
 */
public class BlueprintSystem {
    private static final Logger log = LoggerFactory.getLogger(BlueprintSystem.class);

    /**
     * Keyed by blueprintId, so saving a blueprint whose ID already exists replaces the earlier
     * entry, both here and in the next file rewrite.
     */
    private final Map<String, Blueprint> blueprints = new ConcurrentHashMap<>();
    private final Path storagePath;

    public BlueprintSystem(Path storagePath) {
        this.storagePath = storagePath;
    }

    public BlueprintSystem() {
        // A bare file name has no parent directory, so persistToDisk skips directory creation and
        // the file is resolved against the process's working directory.
        this(Paths.get("blueprints.txt"));
    }

    /**
     * Save a blueprint
     */
    public synchronized void saveBlueprint(Blueprint blueprint) {
        blueprints.put(blueprint.blueprintId(), blueprint);
        // Write failures are logged inside persistToDisk and not thrown, so the in-memory save
        // stands even when the file was not updated.
        persistToDisk();
        log.info("Saved blueprint: {} ({})", blueprint.name(), blueprint.blueprintId());
    }

    /**
     * Load a blueprint by ID
     */
    public synchronized Blueprint loadBlueprint(String blueprintId) {
        return blueprints.get(blueprintId);
    }

    /**
     * Delete a blueprint
     */
    public synchronized boolean deleteBlueprint(String blueprintId) {
        // The file is rewritten only when something was removed; an unknown ID leaves the disk
        // untouched and returns false.
        boolean removed = blueprints.remove(blueprintId) != null;
        if (removed) {
            persistToDisk();
            log.info("Deleted blueprint: {}", blueprintId);
        }
        return removed;
    }

    /**
     * List all blueprints
     */
    public synchronized List<Blueprint> listBlueprints() {
        // Returns a snapshot copy, so callers can iterate it while other threads save or delete.
        return List.copyOf(blueprints.values());
    }

    /**
     * Find blueprints by name, author or ID (case-insensitive partial match)
     */
    public synchronized List<Blueprint> searchBlueprints(String query) {
        // Both sides are lower-cased, so "Tower" matches a name "Big TOWER"; an empty query is
        // contained in every string and returns every blueprint.
        String lower = query.toLowerCase();
        return blueprints.values().stream()
                .filter(b ->
                    b.name().toLowerCase().contains(lower) ||
                    b.author().toLowerCase().contains(lower) ||
                    b.blueprintId().toLowerCase().contains(lower))
                .toList();
    }

    /**
     * Get total blueprint count
     */
    public synchronized int count() {
        return blueprints.size();
    }

    /**
     * Truncates and rewrites the whole file from the map on every call, so the file never keeps
     * entries the map has dropped; line order follows the map's iteration order.
     */
    private void persistToDisk() {
        try {
            if (storagePath.getParent() != null) {
                Files.createDirectories(storagePath.getParent());
            }

            try (BufferedWriter writer = Files.newBufferedWriter(storagePath)) {
                // Save blueprints as simple text format
                for (Blueprint bp : blueprints.values()) {
                    // Serialize material counts
                    StringBuilder materials = new StringBuilder();
                    // Materials become one field such as "glass:4,oak:12"; an empty map leaves an
                    // empty field between two separators, which split keeps because it is not at
                    // the end of the line.
                    bp.materialCounts().forEach((mat, count) -> {
                        if (materials.length() > 0) materials.append(",");
                        materials.append(escape(mat)).append(":").append(count);
                    });

                    // One line per blueprint, with nine '|'-separated fields in the order
                    // loadFromDisk reads them back. Text fields are escaped, so a '|' in a name
                    // does not split it.
                    writer.write(String.format("%s|%s|%s|%s|%d|%d|%d|%s|%s%n",
                        escape(bp.blueprintId()),
                        escape(bp.name()),
                        escape(bp.author()),
                        escape(bp.minecraftVersion()),
                        bp.width(),
                        bp.height(),
                        bp.depth(),
                        materials.toString(),
                        escape(bp.format())
                    ));
                }
            }
        } catch (IOException e) {
            log.warn("Failed to persist blueprints: {}", e.getMessage());
        }
    }

    /**
     * Load blueprints from disk
     */
    public synchronized void loadFromDisk() {
        if (!Files.exists(storagePath)) {
            return;
        }

        try {
            List<String> lines = Files.readAllLines(storagePath);

            for (String line : lines) {
                // split takes a regex, so the pipe must be escaped; text fields hold "%7C" in
                // place of any raw pipe and so cannot shift later fields.
                String[] parts = line.split("\\|");
                // Lines with fewer than nine fields, blank lines included, are skipped without a
                // log message.
                if (parts.length >= 9) {
                    // Parse materials
                    Map<String, Integer> materials = new HashMap<>();
                    if (!parts[7].isEmpty()) {
                        for (String mat : parts[7].split(",")) {
                            String[] mc = mat.split(":");
                            // A material entry that does not split into exactly two parts at ':'
                            // is dropped while the rest of the line still loads.
                            if (mc.length == 2) {
                                materials.put(unescape(mc[0]), Integer.parseInt(mc[1]));
                            }
                        }
                    }

                    Blueprint bp = new Blueprint(
                        unescape(parts[0]),  // blueprintId
                        unescape(parts[1]),  // name
                        unescape(parts[2]),  // author
                        unescape(parts[3]),  // minecraftVersion
                        Integer.parseInt(parts[4]),  // width
                        Integer.parseInt(parts[5]),  // height
                        Integer.parseInt(parts[6]),  // depth
                        materials,
                        unescape(parts[8])   // format
                    );

                    // Loading merges into the current map: a stored ID replaces any in-memory
                    // blueprint with the same ID, and the count logged below includes entries that
                    // were already present.
                    blueprints.put(bp.blueprintId(), bp);
                }
            }

            log.info("Loaded {} blueprints from disk", blueprints.size());
        } catch (IOException e) {
            log.warn("Failed to load blueprints: {}", e.getMessage());
        }
    }

    /** Percent-escapes '%' and the '|' field separator, so text fields keep their place in a line. */
    private static String escape(String field) {
        // '%' is escaped first so the "%7C" produced for a pipe is not escaped a second time; for
        // example "a|b%" becomes "a%7Cb%25".
        return field.replace("%", "%25").replace("|", "%7C");
    }

    /** Reverses {@link #escape(String)}. */
    private static String unescape(String field) {
        // Undoes the replacements in the opposite order: "a%7Cb%25" gives back "a|b%", and a name
        // containing a literal "%7C", stored as "%257C", comes back unchanged.
        return field.replace("%7C", "|").replace("%25", "%");
    }

    /**
     * Clear all blueprints
     */
    public synchronized void clear() {
        blueprints.clear();
        // Also rewrites the file, leaving it empty.
        persistToDisk();
    }
}
