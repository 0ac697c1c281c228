package com.mivetix.core.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of {@link ConfigSchema} declarations, keyed by namespace and key.
 *
 * <p><b>Thread-safety:</b> backed by a {@link ConcurrentHashMap}; registration and lookups are concurrent-safe. */
public class ConfigSchemaRegistry {

    private static final Logger log = LoggerFactory.getLogger(ConfigSchemaRegistry.class);

    /** Result of validating a populated set of config values against registered schemas. */
    public record ValidationReport(boolean valid, List<String> errors, List<String> warnings) {

        /**
         * Both lists are empty and immutable, and valid is true because no errors were recorded.
         */
        public static ValidationReport success() {
            return new ValidationReport(true, List.of(), List.of());
        }
    }

    /** Schemas keyed by {@code "namespace:key"}. */
    private final Map<String, ConfigSchema> schemas = new ConcurrentHashMap<>();

    /**
     * Registers a schema. Duplicates (same namespace + key) are rejected.
     *
     * @param schema the schema to register
     * @return {@code true} if registered, {@code false} if it was a duplicate or null
     */
    public boolean register(ConfigSchema schema) {
        if (schema == null) return false;
        String id = key(schema.namespace(), schema.key());
        // putIfAbsent is atomic. When two threads register the same id, only one returns true and
        // the first schema stays; a later duplicate never replaces it.
        if (schemas.putIfAbsent(id, schema) != null) {
            log.warn("Duplicate config schema registration rejected: {}", id);
            return false;
        }
        log.debug("Registered config schema: {}", id);
        return true;
    }

    /**
     * Registers many schemas.
     *
     * @return the number successfully registered
     */
    public int registerAll(Collection<ConfigSchema> toRegister) {
        int count = 0;
        // A null collection counts as zero. Null elements inside it go to register, which rejects
        // them without counting.
        if (toRegister == null) return 0;
        for (ConfigSchema s : toRegister) {
            if (register(s)) count++;
        }
        return count;
    }

    /** Returns the schema for a namespace/key. */
    public Optional<ConfigSchema> get(String namespace, String key) {
        return Optional.ofNullable(schemas.get(key(namespace, key)));
    }

    /** Whether a schema is registered for a namespace/key. */
    public boolean contains(String namespace, String key) {
        return schemas.containsKey(key(namespace, key));
    }

    /** Removes a schema. @return {@code true} if a schema was removed. */
    public boolean unregister(String namespace, String key) {
        return schemas.remove(key(namespace, key)) != null;
    }

    /** All schemas belonging to a namespace. */
    public List<ConfigSchema> byNamespace(String namespace) {
        List<ConfigSchema> result = new ArrayList<>();
        for (ConfigSchema s : schemas.values()) {
            if (s.namespace().equals(namespace)) result.add(s);
        }
        // Order follows the concurrent map's iteration, so callers get no stable ordering. The
        // copy is immutable.
        return List.copyOf(result);
    }

    /** All registered schemas. */
    public List<ConfigSchema> all() {
        return List.copyOf(schemas.values());
    }

    /** All distinct namespaces that have schemas. */
    public Set<String> namespaces() {
        Set<String> result = new LinkedHashSet<>();
        for (ConfigSchema s : schemas.values()) result.add(s.namespace());
        // Set.copyOf gives an immutable set whose iteration order is unspecified, so the insertion
        // order gathered above is not kept.
        return Set.copyOf(result);
    }

    /** Total number of registered schemas. */
    public int size() {
        return schemas.size();
    }

    /** Clears all registrations. */
    public void clear() {
        schemas.clear();
    }

    /**
     * Builds a default value map for a namespace from its schemas.
     *
     * @param namespace the namespace
     * @return map of key → default value (only schemas with non-null defaults)
     */
    public Map<String, Object> defaults(String namespace) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        for (ConfigSchema s : byNamespace(namespace)) {
            // Schemas with a null default are left out. The result is a new mutable map in
            // byNamespace order.
            if (s.defaultValue() != null) defaults.put(s.key(), s.defaultValue());
        }
        return defaults;
    }

    /**
     * Validates a flat set of config values against the schemas in a namespace. Flags unknown keys (warning),
     * values rejected by their schema (error), and missing keys that have no default (warning).
     *
     * @param namespace the namespace being validated
     * @param values    flat key → value map
     * @return the validation report
     */
    public ValidationReport validateValues(String namespace, Map<String, Object> values) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // A null map is treated as empty, so every schema without a default then yields a
        // missing-key warning.
        Map<String, Object> flat = values != null ? values : Map.of();

        for (Map.Entry<String, Object> entry : flat.entrySet()) {
            Optional<ConfigSchema> schema = get(namespace, entry.getKey());
            if (schema.isEmpty()) {
                warnings.add("Unknown config key: " + namespace + "." + entry.getKey());
                continue;
            }
            // Values that are present, including null, go to the schema's own check. Only these
            // rejections make the report invalid.
            ConfigSchema.ValidationResult r = schema.get().validateValue(entry.getValue());
            if (!r.valid()) errors.add(r.message());
        }
        // This second pass starts from the schemas to find keys absent from the input. A key with
        // a default is never reported.
        for (ConfigSchema s : byNamespace(namespace)) {
            if (!flat.containsKey(s.key()) && s.defaultValue() == null) {
                warnings.add("Missing required config key: " + s.qualifiedKey());
            }
        }
        return new ValidationReport(errors.isEmpty(), List.copyOf(errors), List.copyOf(warnings));
    }

    /**
     * Ids take the form "namespace:key", so ("ui", "scale") gives "ui:scale". A null part becomes
     * the text "null".
     */
    public static String key(String namespace, String key) {
        return namespace + ":" + key;
    }
}
