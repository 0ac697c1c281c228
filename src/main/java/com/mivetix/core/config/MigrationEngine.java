/*
 * Upgrades a config step by step through the chain of migrations registered for its namespace. It
 * then stamps the final version and saves once.
 */
package com.mivetix.core.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the registered {@link ConfigMigration} steps of a namespace on a config, from the version
 * stored in the config under {@link #VERSION_KEY} (version 1 when none is stored).
 */
public class MigrationEngine {

    private static final Logger log = LoggerFactory.getLogger(MigrationEngine.class);

    /** Reserved key holding a config's version. */
    public static final String VERSION_KEY = "_version";

    public record MigrationReport(String namespace, String name, int fromVersion, int toVersion,
                                  List<String> appliedSteps, boolean migrated) {}

    /**
     * Kept in registration order; when two steps share a start version, the one registered first
     * wins.
     */
    private final List<ConfigMigration> migrations = new CopyOnWriteArrayList<>();

    public void register(ConfigMigration migration) {
        migrations.add(migration);
    }

    public MigrationReport execute(String namespace, String name, JsonConfig config) {
        int fromVersion = config.getInt(VERSION_KEY, 1);
        int version = fromVersion;
        List<String> applied = new ArrayList<>();
        ConfigMigration step;
        // With steps 1->2 and 2->4 and no stored version, both apply and the config ends at 4. The
        // loop always ends, because each step must raise the version.
        while ((step = nextStep(namespace, version)) != null) {
            step.migrate().accept(config);
            applied.add(step.fromVersion() + "->" + step.toVersion());
            version = step.toVersion();
        }
        // No step ran, so neither the version key nor the file is written.
        if (applied.isEmpty()) {
            return new MigrationReport(namespace, name, fromVersion, fromVersion, List.of(), false);
        }
        // Written and saved only after every step succeeds; a step that throws leaves the config
        // changed in memory but not saved.
        config.set(VERSION_KEY, version);
        config.save();
        log.info("Migrated config {}/{} from version {} to {}", namespace, name, fromVersion, version);
        return new MigrationReport(namespace, name, fromVersion, version, List.copyOf(applied), true);
    }

    private ConfigMigration nextStep(String namespace, int version) {
        for (ConfigMigration migration : migrations) {
            if (migration.namespace().equals(namespace) && migration.fromVersion() == version
                    && migration.toVersion() > version) {
                return migration;
            }
        }
        return null;
    }
}
