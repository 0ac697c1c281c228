/*
 * Drives ConfigManagerImpl end to end against a temporary directory. It covers creating, saving
 * and reloading configs, schema defaults and validation, ordered migrations with a stored version,
 * export and import in JSON and properties form, and hot reload of a file edited on disk. Each
 * config is a JsonConfig stored as <dir>/<namespace>/<name>.json. The manager keeps one instance
 * per namespace and name, so the tests hold a reference and watch it change in place.
 */
package com.mivetix.core.config;

import com.mivetix.api.config.Config;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigManagerImplTest {

    @TempDir
    Path dir;

    @Test
    void createSaveLoadResetAndNamespaces() {
        ConfigManagerImpl manager = new ConfigManagerImpl(dir);
        Config config = manager.create("ui", "main");
        // Creating the same namespace and name again returns the existing instance.
        assertSame(config, manager.create("ui", "main"));
        manager.create("audio", "main");
        // Namespaces come back in sorted order.
        assertEquals(List.of("audio", "ui"), manager.namespaces());

        JsonConfig json = (JsonConfig) manager.get("ui", "main").orElseThrow();
        json.set("scale", 3);
        manager.saveAll();
        assertTrue(Files.exists(dir.resolve("ui/main.json")));
        // resetAll empties the configs in memory, and loadAll refills the same objects from disk.
        // That is why the json reference sees scale 3 again.
        manager.resetAll();
        assertEquals(0, json.keyCount());
        manager.loadAll();
        assertEquals(3, json.getInt("scale", 0));
        assertTrue(manager.get("none", "x").isEmpty());
    }

    @Test
    void schemaDefaultsAndValidationSurviveReload() {
        ConfigManagerImpl manager = new ConfigManagerImpl(dir);
        manager.registerSchema(ConfigSchema.builder("game", "fps", ConfigType.INTEGER).defaultValue(60).range(30, 240).build());
        manager.registerSchema(ConfigSchema.builder("game", "stamp", ConfigType.LONG).defaultValue(1700000000000L).build());
        manager.registerSchema(ConfigSchema.builder("game", "mode", ConfigType.ENUM).defaultValue("easy").allowedValues("easy", "hard").build());
        manager.registerSchema(ConfigSchema.builder("game", "name", ConfigType.STRING).build());

        JsonConfig config = (JsonConfig) manager.create("game", "main");
        // create fills in schema defaults when the config is first made.
        assertEquals(60, config.getInt("fps", 0));
        ConfigSchemaRegistry.ValidationReport report = manager.validate("game", "main");
        assertTrue(report.valid());
        assertEquals(List.of("Missing required config key: game.name"), report.warnings());

        config.save();
        config.load();
        assertTrue(manager.validate("game", "main").valid(), manager.validate("game", "main").errors().toString());

        config.set("fps", 500);
        config.set("mode", "nightmare");
        // fps 500 is outside 30 to 240 and nightmare is not an allowed value, so there are two
        // errors.
        assertEquals(2, manager.validate("game", "main").errors().size());
        // Validating a config that does not exist reports invalid rather than throwing.
        assertFalse(manager.validate("none", "x").valid());
    }

    @Test
    void migrationsRunInOrderAndStoreTheVersion() {
        ConfigManagerImpl manager = new ConfigManagerImpl(dir);
        // Migrations are registered out of order, and the engine still runs them by starting
        // version. The other namespace's migration must not run.
        manager.registerMigration(new ConfigMigration("game", 2, 3, c -> c.set("step", c.getString("step", "") + "b")));
        manager.registerMigration(new ConfigMigration("game", 1, 2, c -> c.set("step", "a")));
        manager.registerMigration(new ConfigMigration("other", 1, 2, c -> c.set("step", "x")));
        JsonConfig config = (JsonConfig) manager.create("game", "main");

        MigrationEngine.MigrationReport report = manager.migrate("game", "main");
        assertTrue(report.migrated());
        assertEquals(List.of("1->2", "2->3"), report.appliedSteps());
        assertEquals(3, report.toVersion());
        // Step a and then step b give ab, which proves 1→2 ran before 2→3.
        assertEquals("ab", config.getString("step", null));

        // A fresh instance read from the same file shows the version was saved to disk, not only
        // kept in memory.
        JsonConfig reloaded = new JsonConfig("game", "main", config.file());
        reloaded.load();
        assertEquals(3, reloaded.getInt(MigrationEngine.VERSION_KEY, 0));

        // Already at version 3, no step applies.
        MigrationEngine.MigrationReport again = manager.migrate("game", "main");
        assertFalse(again.migrated());
        assertEquals(3, again.fromVersion());
        assertFalse(manager.migrate("none", "x").migrated());
    }

    @Test
    void exportAndImportAsJsonAndProperties() {
        ConfigManagerImpl manager = new ConfigManagerImpl(dir);
        JsonConfig source = (JsonConfig) manager.create("ui", "a");
        // The dotted keys and the mix of int, a long past the int range, small and large decimals,
        // boolean and string check that both formats restore every value and type exactly.
        source.set("ui.scale", 2);
        source.set("ui.big", 3000000000L);
        source.set("ui.ratio", 0.5);
        source.set("ui.tiny", 0.0005);
        source.set("ui.far", 12345678.9);
        source.set("ui.dark", true);
        source.set("ui.title", "Hello");
        manager.create("ui", "b");
        manager.create("ui", "c");

        String json = manager.exportConfig("ui", "a", ConfigExporter.Format.JSON);
        assertTrue(manager.importConfig("ui", "b", json, ConfigExporter.Format.JSON));
        String properties = manager.exportConfig("ui", "a", ConfigExporter.Format.PROPERTIES);
        // Properties text carries every value as a string, so importing has to rebuild the types
        // before flattened() can compare equal.
        assertTrue(manager.importConfig("ui", "c", properties, ConfigExporter.Format.PROPERTIES));

        assertEquals(source.flattened(), ((JsonConfig) manager.get("ui", "b").orElseThrow()).flattened());
        assertEquals(source.flattened(), ((JsonConfig) manager.get("ui", "c").orElseThrow()).flattened());
        // An unknown config exports as an empty string, and importing into one fails.
        assertEquals("", manager.exportConfig("none", "x", ConfigExporter.Format.JSON));
        assertFalse(manager.importConfig("none", "x", "{}", ConfigExporter.Format.JSON));
    }

    @Test
    void editedFileHotReloads() throws Exception {
        ConfigManagerImpl manager = new ConfigManagerImpl(dir);
        JsonConfig config = (JsonConfig) manager.create("ui", "main");
        config.set("scale", 1);
        config.save();
        // The test drives polling itself with pollOnce and trigger, instead of waiting on the
        // background schedule.
        ConfigHotReloader reloader = manager.startHotReload(60_000, 0);
        try {
            Files.writeString(config.file(), "{\"scale\": 4}");
            // Moving the timestamp 10 s ahead ensures it differs from the one recorded at save,
            // even on filesystems with coarse timestamps.
            Files.setLastModifiedTime(config.file(), FileTime.fromMillis(System.currentTimeMillis() + 10_000));
            // pollOnce returns how many configs it reloaded. It returns 1 here, then 0 once
            // nothing has changed since.
            assertEquals(1, reloader.pollOnce());
            assertEquals(4, config.getInt("scale", 0));
            assertEquals(0, reloader.pollOnce());

            Files.writeString(config.file(), "{\"scale\": 5}");
            // trigger reloads the named file at once, with no check of its timestamp.
            reloader.trigger(config.file());
            assertEquals(5, config.getInt("scale", 0));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the reloader running.
            manager.stopHotReload();
        }
        assertFalse(reloader.isRunning());
    }
}
