/*
 * Describes one configuration option as an immutable value built through Builder: a namespace and
 * key, a ConfigType, an optional default, inclusive numeric bounds, a set of allowed strings, and
 * display metadata. validateValue checks a candidate in a fixed order: null, then exact type via
 * typeMatches, then range for numeric types, then the allowed set for ENUM. It stops at the first
 * failure with a message naming the qualified key. coerce is a separate path that converts a raw
 * value toward the declared type and returns null when it cannot. The constructor copies the
 * allowed set, so reusing the builder does not change a schema already built.
 */
package com.mivetix.core.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Structured definition of a single configuration option: its owning
 * namespace, declared {@link ConfigType}, default, constraints (min / max and
 * an allowed-value set for enums), and metadata (display name, description,
 * restart-required flag, visibility, encryption flag and version).
 *
 * <p>Schemas are registered with {@link ConfigSchemaRegistry} so values can be
 * validated and defaulted.
 */
public final class ConfigSchema {

    /** Visibility of a schema entry. */
    public enum Visibility { PUBLIC, ADVANCED, HIDDEN }

    /** Result of a schema-level validation run. */
    public record ValidationResult(boolean valid, String message) {

        /**
         * A passing result carries a null message, so callers should test valid before reading
         * message.
         */
        public static ValidationResult ok() {
            return new ValidationResult(true, null);
        }

        public static ValidationResult fail(String msg) {
            return new ValidationResult(false, msg);
        }
    }

    private final String namespace;
    private final String key;
    private final String displayName;
    private final String description;
    private final ConfigType type;
    private final Object defaultValue;
    /**
     * Null when no bound was set; with only one bound set, only that side is checked.
     */
    private final Double min;
    private final Double max;
    private final Set<String> allowedValues;
    private final boolean restartRequired;
    private final Visibility visibility;
    private final boolean encrypted;
    private final int version;

    private ConfigSchema(Builder builder) {
        this.namespace = builder.namespace;
        this.key = builder.key;
        // A missing display name falls back to the key and a missing description to an empty
        // string, so neither accessor returns null.
        this.displayName = builder.displayName != null ? builder.displayName : builder.key;
        this.description = builder.description != null ? builder.description : "";
        this.type = builder.type;
        this.defaultValue = builder.defaultValue;
        this.min = builder.min;
        this.max = builder.max;
        // Copied into a new insertion-ordered set, so later allowedValues calls on the same
        // builder do not reach this schema, and the returned view rejects changes.
        this.allowedValues = Collections.unmodifiableSet(new LinkedHashSet<>(builder.allowedValues));
        this.restartRequired = builder.restartRequired;
        this.visibility = builder.visibility;
        this.encrypted = builder.encrypted;
        this.version = builder.version;
    }

    // ===== Accessors =====

    public String namespace() {
        return namespace;
    }

    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public ConfigType type() {
        return type;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public Double min() {
        return min;
    }

    public Double max() {
        return max;
    }

    public Set<String> allowedValues() {
        return allowedValues;
    }

    public boolean restartRequired() {
        return restartRequired;
    }

    public Visibility visibility() {
        return visibility;
    }

    public boolean encrypted() {
        return encrypted;
    }

    public int version() {
        return version;
    }

    /** Fully-qualified key: {@code namespace.key}. */
    public String qualifiedKey() {
        // E.g. namespace hud and key scale give hud.scale, the form used in every validation
        // message.
        return namespace + "." + key;
    }

    // ===== Validation =====

    /**
     * Validates a raw value against this schema (type + range + allowed set).
     *
     * @param value the candidate value (may be {@code null})
     * @return a {@link ValidationResult} describing the outcome
     */
    public ValidationResult validateValue(Object value) {
        if (value == null) {
            return ValidationResult.fail(qualifiedKey() + " must not be null");
        }
        // No coercion happens here; e.g. a Long 5 against an INTEGER schema fails with "expects
        // INTEGER but got Long (5)".
        if (!typeMatches(value)) {
            return ValidationResult.fail(qualifiedKey() + " expects " + type
                + " but got " + value.getClass().getSimpleName() + " (" + value + ")");
        }
        if (type.isNumeric()) {
            if (min != null || max != null) {
                double d = ((Number) value).doubleValue();
                // Bounds are inclusive and compared as doubles: with range(0, 10), the value 10
                // passes and 10.5 fails.
                if (min != null && d < min) {
                    return ValidationResult.fail(qualifiedKey() + " must be >= " + min + " but got " + d);
                }
                if (max != null && d > max) {
                    return ValidationResult.fail(qualifiedKey() + " must be <= " + max + " but got " + d);
                }
            }
        }
        // An ENUM schema with no allowed values accepts any String; matching uses toString and is
        // case-sensitive.
        if (type == ConfigType.ENUM && !allowedValues.isEmpty()) {
            String s = value.toString();
            if (!allowedValues.contains(s)) {
                return ValidationResult.fail(qualifiedKey() + " must be one of "
                    + allowedValues + " but got " + s);
            }
        }
        return ValidationResult.ok();
    }

    /**
     * Coerces a value to the schema's declared type, where possible. Numbers
     * are converted between numeric kinds; other scalar types become strings.
     *
     * @param value raw value
     * @return coerced value, or {@code null} when coercion is impossible
     */
    public Object coerce(Object value) {
        if (value == null) {
            return null;
        }
        try {
            // Numbers convert by narrowing or widening, so 3.9 coerced to INTEGER gives 3; strings
            // are trimmed and parsed, and a parse failure gives null through the catch below.
            return switch (type) {
                // Any string other than true, ignoring case, becomes false, e.g. "yes" gives
                // false; unlike the numeric branches, it is not trimmed first.
                case BOOLEAN -> value instanceof Boolean b ? b : Boolean.parseBoolean(value.toString());
                case INTEGER -> value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().trim());
                case LONG -> value instanceof Number n ? n.longValue() : Long.parseLong(value.toString().trim());
                case FLOAT -> value instanceof Number n ? n.floatValue() : Float.parseFloat(value.toString().trim());
                case DOUBLE -> value instanceof Number n ? n.doubleValue() : Double.parseDouble(value.toString().trim());
                // Lists and maps are returned as they are or replaced by null; they are never
                // built from other values.
                case LIST -> value instanceof List<?> ? value : null;
                case MAP -> value instanceof Map<?, ?> ? value : null;
                // Every string-like type, ENUM included, becomes the value's toString without
                // checking the allowed set.
                default -> value.toString();
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean typeMatches(Object value) {
        // A switch expression over the enum must cover every constant, so adding a ConfigType
        // needs a case here; coerce has a default branch and would map a new constant to a string.
        return switch (type) {
            case BOOLEAN -> value instanceof Boolean;
            // INTEGER takes Integer, Short and Byte; LONG takes Long, Integer and Short; FLOAT and
            // DOUBLE take any Number.
            case INTEGER -> value instanceof Integer || value instanceof Short || value instanceof Byte;
            case LONG -> value instanceof Long || value instanceof Integer || value instanceof Short;
            case FLOAT -> value instanceof Float || value instanceof Double || value instanceof Number;
            case DOUBLE -> value instanceof Double || value instanceof Float || value instanceof Number;
            case STRING, ENUM, PATH, URL, JSON, RESOURCE_ID, DURATION, COLOR -> value instanceof String;
            case LIST -> value instanceof List<?>;
            case MAP -> value instanceof Map<?, ?>;
        };
    }

    // ===== Builder =====

    /** Creates a new builder for a schema entry. */
    public static Builder builder(String namespace, String key, ConfigType type) {
        return new Builder(namespace, key, type);
    }

    @Override
    public String toString() {
        // The range part appears when either bound is set and prints null for the missing side,
        // e.g. range=[0.0,null].
        return "ConfigSchema{" + qualifiedKey() + ":" + type
            + ", default=" + defaultValue
            + (min != null || max != null ? ", range=[" + min + "," + max + "]" : "")
            + (!allowedValues.isEmpty() ? ", allowed=" + allowedValues : "")
            + ", version=" + version + "}";
    }

    /** Fluent builder for {@link ConfigSchema}. */
    public static final class Builder {
        private final String namespace;
        private final String key;
        private final ConfigType type;
        private String displayName;
        private String description;
        private Object defaultValue;
        private Double min;
        private Double max;
        private final Set<String> allowedValues = new LinkedHashSet<>();
        private boolean restartRequired;
        private Visibility visibility = Visibility.PUBLIC;
        private boolean encrypted;
        private int version = 1;

        private Builder(String namespace, String key, ConfigType type) {
            // Namespace and key are required and throw NullPointerException when null; a null type
            // falls back to STRING.
            this.namespace = Objects.requireNonNull(namespace, "namespace");
            this.key = Objects.requireNonNull(key, "key");
            this.type = type != null ? type : ConfigType.STRING;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /** Inclusive numeric range. */
        public Builder range(double min, double max) {
            // Sets both bounds at once; a later min or max call replaces only its own side.
            this.min = min;
            this.max = max;
            return this;
        }

        public Builder min(double min) {
            this.min = min;
            return this;
        }

        public Builder max(double max) {
            this.max = max;
            return this;
        }

        /** Allowed values for ENUM-typed schemas. */
        public Builder allowedValues(String... values) {
            // Appends to the set, so repeated calls accumulate and duplicates are dropped; a null
            // array throws.
            Collections.addAll(this.allowedValues, values);
            return this;
        }

        public Builder restartRequired(boolean restartRequired) {
            this.restartRequired = restartRequired;
            return this;
        }

        public Builder visibility(Visibility visibility) {
            // A null visibility resets to PUBLIC, the builder's starting value.
            this.visibility = visibility != null ? visibility : Visibility.PUBLIC;
            return this;
        }

        public Builder encrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        public Builder version(int version) {
            // Versions below 1 are raised to 1, e.g. version(0) stores 1.
            this.version = Math.max(1, version);
            return this;
        }

        /** Builds the immutable {@link ConfigSchema}. */
        public ConfigSchema build() {
            return new ConfigSchema(this);
        }
    }
}
