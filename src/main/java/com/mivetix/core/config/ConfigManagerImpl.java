/*
 * Keeps one live config object per namespace and name in a concurrent map. Each one is created
 * from a JSON file under the config directory, and missing keys are filled from the schema
 * defaults registered for its namespace. Operations that look a config up (defaults, validation,
 * migration, import, export) act only on configs already created here, and only when they are
 * JsonConfig instances; otherwise they return an empty or negative result. Hot reload runs one
 * ConfigHotReloader over the config directory, and its listener reloads every held config whose
 * file equals the changed path. Schemas registered after create only take effect through an
 * explicit applyDefaults call.
 */
package com.mivetix.core.config;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigManager;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Config-system integrator: creates / loads / saves configs, with schema
 * registry, defaults population, migration, validation, hot reload and
 * import/export wiring.
 *
 * <p>Builds on top of the {@link JsonConfig} engine and the
 * {@link ConfigSchemaRegistry} / {@link MigrationEngine} helpers.
 */
public class ConfigManagerImpl implements ConfigManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigManagerImpl.class);

    private final Path configDir;
    /**
     * Keyed by namespace, a colon and name; each key maps to the single instance that every later
     * create or get returns.
     */
    private final Map<String, Config> configs = new ConcurrentHashMap<>();
    private final ConfigSchemaRegistry schemaRegistry = new ConfigSchemaRegistry();
    private final MigrationEngine migrationEngine = new MigrationEngine();

    /**
     * Volatile so that stopHotReload and hotReloader see the reloader set by startHotReload on
     * another thread; null while no reload runs.
     */
    private volatile ConfigHotReloader hotReloader;

    public ConfigManagerImpl(Path configDir) {
        this.configDir = configDir;
        // A failure is only logged, and the constructor still returns normally.
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            log.error(e, "Failed to create config directory: {}", configDir);
        }
    }

    @Override
    public Config create(String namespace, String name) {
        // Default location is configDir/namespace/name.json, e.g. namespace hud and name main give
        // configDir/hud/main.json.
        return create(namespace, name, configDir.resolve(namespace).resolve(name + ".json"));
    }

    /**
     * Creates and loads a config bound to an explicit file, applying registered
     * schema defaults for any missing keys.
     */
    public Config create(String namespace, String name, Path file) {
        String key = key(namespace, name);
        // An existing key returns its held instance even when the file argument differs from the
        // one it was first created with.
        if (configs.containsKey(key)) {
            return configs.get(key);
        }
        JsonConfig config = new JsonConfig(namespace, name, file);
        // Loading happens before the insert, so a concurrent caller that loses putIfAbsent has
        // loaded an instance that is then dropped.
        config.load();
        // putIfAbsent keeps the first instance when two callers create the same key at once.
        Config existing = configs.putIfAbsent(key, config);
        if (existing != null) {
            return existing;
        }
        // Defaults are applied only to the instance that won the insert, never to one already in
        // the map.
        applyDefaults(config);
        return config;
    }

    public Optional<Config> get(String namespace, String name) {
        return Optional.ofNullable(configs.get(key(namespace, name)));
    }

    public void saveAll() {
        configs.values().forEach(Config::save);
    }

    public void loadAll() {
        configs.values().forEach(Config::load);
    }

    public void resetAll() {
        configs.values().forEach(Config::reset);
    }

    public Path configDir() {
        return configDir;
    }

    // ===== Schema / defaults =====

    public ConfigSchemaRegistry schemaRegistry() {
        return schemaRegistry;
    }

    public MigrationEngine migrationEngine() {
        return migrationEngine;
    }

    public boolean registerSchema(ConfigSchema schema) {
        return schemaRegistry.register(schema);
    }

    public void registerMigration(ConfigMigration migration) {
        migrationEngine.register(migration);
    }

    /** Fills missing keys for a namespace from registered schema defaults. */
    public int applyDefaults(String namespace, String name) {
        Optional<Config> config = get(namespace, name);
        // Returns 0 for an unknown key or a config that is not a JsonConfig; otherwise returns the
        // number of keys newly set.
        if (config.isPresent() && config.get() instanceof JsonConfig jsonConfig) {
            return applyDefaults(jsonConfig);
        }
        return 0;
    }

    private int applyDefaults(JsonConfig config) {
        int applied = 0;
        Map<String, Object> defaults = schemaRegistry.defaults(config.namespace());
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            // Only absent keys are filled, so a value already present is never overwritten; e.g.
            // defaults a and b over a config holding a give a count of 1.
            if (!config.has(entry.getKey())) {
                config.set(entry.getKey(), entry.getValue());
                applied++;
            }
        }
        return applied;
    }

    // ===== Validation =====

    public ConfigSchemaRegistry.ValidationReport validate(String namespace, String name) {
        Optional<Config> config = get(namespace, name);
        // A missing config yields an invalid report carrying one error message instead of an
        // exception.
        if (config.isEmpty() || !(config.get() instanceof JsonConfig jsonConfig)) {
            return new ConfigSchemaRegistry.ValidationReport(false,
                List.of("Config not found: " + namespace + ":" + name), List.of());
        }
        // Validates the flattened view, so nested values are checked under dotted keys such as
        // a.b.
        return schemaRegistry.validateValues(namespace, jsonConfig.flattened());
    }

    // ===== Migration =====

    public MigrationEngine.MigrationReport migrate(String namespace, String name) {
        Optional<Config> config = get(namespace, name);
        if (config.isEmpty() || !(config.get() instanceof JsonConfig jsonConfig)) {
            return new MigrationEngine.MigrationReport(namespace, name, 0, 0, List.of(), false);
        }
        return migrationEngine.execute(namespace, name, jsonConfig);
    }

    // ===== Import / export =====

    public String exportConfig(String namespace, String name, ConfigExporter.Format format) {
        return get(namespace, name)
                .filter(c -> c instanceof JsonConfig)
                .map(c -> ConfigExporter.export((JsonConfig) c, format))
                .orElse("");
    }

    public boolean importConfig(String namespace, String name, String content,
                                ConfigExporter.Format format) {
        Optional<Config> config = get(namespace, name);
        if (config.isEmpty() || !(config.get() instanceof JsonConfig jsonConfig)) {
            return false;
        }
        // Values are written into the in-memory config only; nothing here saves it.
        ConfigExporter.importInto(jsonConfig, content, format);
        return true;
    }

    // ===== Hot reload =====

    public ConfigHotReloader startHotReload(long pollIntervalMs, long debounceMs) {
        // Any earlier reloader is stopped first, so a second call replaces the watcher instead of
        // adding another.
        stopHotReload();
        ConfigHotReloader reloader = new ConfigHotReloader(configDir);
        reloader.setPollIntervalMs(pollIntervalMs);
        reloader.setDebounceMs(debounceMs);
        reloader.addListener(event -> {
            for (Config config : configs.values()) {
                if (config instanceof JsonConfig jsonConfig
                        && jsonConfig.file().equals(event.file())) {
                    config.load();
                    log.info("Hot-reloaded config: {}/{}", event.namespace(), event.name());
                }
            }
        });
        // start seeds the file index without firing, so files already present cause no reload at
        // startup.
        reloader.start();
        this.hotReloader = reloader;
        return reloader;
    }

    public void stopHotReload() {
        ConfigHotReloader reloader = this.hotReloader;
        if (reloader != null) {
            reloader.stop();
            this.hotReloader = null;
        }
    }

    public ConfigHotReloader hotReloader() {
        return hotReloader;
    }

    // ===== Introspection =====

    public List<String> namespaces() {
        // Built from the held configs, so a namespace appears once however many names it has, in
        // natural string order.
        return configs.values().stream()
                .map(Config::namespace)
                .distinct()
                .sorted()
                .toList();
    }

    public int configCount() {
        return configs.size();
    }

    private static String key(String namespace, String name) {
        return namespace + ":" + name;
    }
}
