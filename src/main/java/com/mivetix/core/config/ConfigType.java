package com.mivetix.core.config;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** The set of value types a {@link ConfigSchema} can describe. */
public enum ConfigType {
    BOOLEAN,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    STRING,
    LIST,
    MAP,
    ENUM,
    DURATION,
    COLOR,
    PATH,
    URL,
    JSON,
    RESOURCE_ID;

    /** Resolves a type from a case-insensitive name, defaulting to {@link #STRING}. */
    public static ConfigType fromName(String name) {
        if (name == null || name.isBlank()) return STRING;
        try {
            // Locale.ROOT keeps the upper-casing independent of the default locale. Unknown names
            // fall back to STRING instead of throwing.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return STRING;
        }
    }

    /** Whether this type holds a numeric scalar. */
    public boolean isNumeric() {
        return this == INTEGER || this == LONG || this == FLOAT || this == DOUBLE;
    }

    /** Whether this type is represented as a string value. */
    public boolean isTextual() {
        // Disjoint from isNumeric. BOOLEAN, LIST and MAP belong to neither.
        return this == STRING || this == PATH || this == URL || this == JSON
                || this == RESOURCE_ID || this == DURATION || this == COLOR || this == ENUM;
    }

    public static Set<String> names() {
        Set<String> names = new LinkedHashSet<>();
        for (ConfigType t : values()) names.add(t.name());
        // Set.copyOf does not keep declaration order.
        return Set.copyOf(names);
    }
}
