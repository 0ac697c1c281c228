package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Versioned payload migrator. Holds a chain of {@link PayloadMigration}s
 * keyed by schemaId and fromVersion, and migrates a payload between schema
 * versions by applying each step in order.
 */
public class PayloadMigrator {

    private static final Logger log = LoggerFactory.getLogger(PayloadMigrator.class);

    /**
     * A single migration step that transforms a payload from
     * {@code fromVersion} -> {@code fromVersion + 1} for a given schemaId.
     */
    public interface PayloadMigration {

        /** Schema identifier this migration applies to. */
        String schemaId();

        /** Source schema version this migration starts from. */
        int fromVersion();

        /**
         * Applies the migration, returning an upgraded payload.
         *
         * @param payload       current payload
         * @return migrated payload, or null to keep the current one
         */
        Map<String, Object> migrate(Map<String, Object> payload);
    }

    /**
     * Copy-on-write, so registration can run alongside lookups. Each loop iterates a snapshot.
     * Duplicates are kept, but find returns the first match, so a later duplicate for the same
     * schema and version never runs.
     */
    private final List<PayloadMigration> migrations = new CopyOnWriteArrayList<>();

    /**
     * Registers a migration step. The step is consulted by schemaId and
     * fromVersion.
     *
     * @param migration migration to register
     */
    public void register(PayloadMigration migration) {
        if (migration == null) {
            throw new IllegalArgumentException("migration must not be null");
        }
        migrations.add(migration);
        log.debug("Payload migration registered: {} v{} -> v{}",
                migration.schemaId(), migration.fromVersion(), migration.fromVersion() + 1);
    }

    /**
     * Checks whether migrations exist to carry a payload from the source
     * schema version up to the target version.
     *
     * @param schemaId     schema identifier
     * @param fromVersion  source version (inclusive)
     * @param targetVersion target version
     * @return true if every intermediate step has a registered migration
     */
    public boolean canMigrate(String schemaId, int fromVersion, int targetVersion) {
        // An equal or lower target needs no steps and reports true.
        if (fromVersion >= targetVersion) {
            return true;
        }
        // Each version from fromVersion to targetVersion - 1 needs its own step; e.g. 2→5 needs
        // steps from 2, 3 and 4.
        for (int v = fromVersion; v < targetVersion; v++) {
            if (find(schemaId, v) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Migrates a payload from {@code fromVersion} to {@code targetVersion},
     * applying each step in order. Missing steps are skipped. The input
     * payload is not mutated.
     *
     * @param schemaId      schema identifier
     * @param payload       source payload (treated as immutable)
     * @param fromVersion   current version of the payload
     * @param targetVersion desired version
     * @return a new payload map at the target version
     */
    public Map<String, Object> migrate(String schemaId, Map<String, Object> payload,
                                       int fromVersion, int targetVersion) {
        // No downgrade: the payload comes back as an unchanged copy.
        if (fromVersion >= targetVersion) {
            return new LinkedHashMap<>(payload != null ? payload : Map.of());
        }

        Map<String, Object> current = new LinkedHashMap<>(payload != null ? payload : Map.of());
        for (int v = fromVersion; v < targetVersion; v++) {
            PayloadMigration step = find(schemaId, v);
            if (step == null) {
                log.warn("No migration step for schema {} from v{}; passing payload through",
                        schemaId, v);
                // Unlike canMigrate, a gap does not fail. The payload passes to the next version
                // unchanged, so call canMigrate first if the chain must be complete.
                continue;
            }
            // The step gets the working copy, so changes it makes never reach the caller's map.
            Map<String, Object> migrated = step.migrate(current);
            if (migrated != null) {
                // A null result keeps the current payload. The result is copied so later steps do
                // not alter a map that an earlier step returned.
                current = new LinkedHashMap<>(migrated);
            }
        }
        return current;
    }

    /**
     * Returns all registered migrations for the given schemaId (read-only).
     *
     * @param schemaId schema identifier
     * @return unmodifiable list of migrations
     */
    public List<PayloadMigration> migrationsFor(String schemaId) {
        var result = new ArrayList<PayloadMigration>();
        for (PayloadMigration m : migrations) {
            if (m.schemaId().equals(schemaId)) {
                result.add(m);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the number of registered migrations.
     *
     * @return count
     */
    public int count() {
        return migrations.size();
    }

    /**
     * Removes all registered migrations.
     */
    public void clear() {
        migrations.clear();
    }

    private PayloadMigration find(String schemaId, int fromVersion) {
        for (PayloadMigration m : migrations) {
            if (m.schemaId().equals(schemaId) && m.fromVersion() == fromVersion) {
                return m;
            }
        }
        return null;
    }
}
