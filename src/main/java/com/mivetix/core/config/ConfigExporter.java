package com.mivetix.core.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Export / import config values to portable formats.
 *
 * <p>Two formats are supported: {@link Format#JSON} (the native representation,
 * preserves nesting) and {@link Format#PROPERTIES} (flat {@code key=value}
 * lines). The properties round-trip flattens to dotted keys and coerces values
 * back to boolean/int/long/double when unambiguous.
 */
public final class ConfigExporter {

    private ConfigExporter() {}

    /** Supported export/import formats. */
    public enum Format { JSON, PROPERTIES }

    /** Exports a config to the requested format. */
    public static String export(JsonConfig config, Format format) {
        if (config == null) return "";
        // Any format other than PROPERTIES, including null, exports as JSON.
        return format == Format.PROPERTIES ? exportProperties(config) : config.toJson();
    }

    /** Imports content into a config in the requested format. */
    public static void importInto(JsonConfig config, String content, Format format) {
        if (config == null) return;
        if (format == Format.PROPERTIES) {
            // Null content imports nothing for properties. For JSON it loads as an empty object.
            importProperties(config, content != null ? content : "");
        } else {
            config.loadFromString(content != null ? content : "{}");
        }
    }

    /** Renders the config as flat {@code key=value} lines (dotted keys). */
    public static String exportProperties(JsonConfig config) {
        StringBuilder sb = new StringBuilder();
        // The header starts with '#', so parseProperties skips it when the export is re-imported.
        sb.append("# Hero Client config export: ").append(config.namespace())
          .append('/').append(config.name()).append('\n');
        for (Map.Entry<String, Object> e : config.flattened().entrySet()) {
            sb.append(e.getKey()).append('=').append(stringify(e.getValue())).append('\n');
        }
        return sb.toString();
    }

    /** Parses properties content into an ordered map (comments/blank lines skipped). */
    public static Map<String, String> parseProperties(String content) {
        Map<String, String> values = new LinkedHashMap<>();
        if (content == null) return values;
        // Accepts both LF and CRLF line endings.
        for (String rawLine : content.split("\r?\n")) {
            String line = rawLine.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) continue;
            int eq = line.indexOf('=');
            // Only the first '=' splits, so values may contain '='. Lines without '=', or with '='
            // first (empty key), are dropped. A repeated key keeps its first position but takes
            // the last value.
            if (eq > 0) {
                String key = line.substring(0, eq).strip();
                String value = line.substring(eq + 1).strip();
                values.put(key, value);
            }
        }
        return values;
    }

    /**
     * Imports properties into a config. String values are coerced to
     * boolean/int/long/double when they match a typed pattern, otherwise kept as string.
     */
    public static void importProperties(JsonConfig config, String content) {
        for (Map.Entry<String, String> e : parseProperties(content).entrySet()) {
            config.set(e.getKey(), coerce(e.getValue()));
        }
    }

    /** Coerces a raw properties string back to a typed value. */
    static Object coerce(String raw) {
        if (raw == null) return null;
        if ("true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) {
            return Boolean.parseBoolean(raw);
        }
        // Integers that fit an int become Integer, wider ones Long: "3000000000" gives
        // 3000000000L. Digits beyond the long range fail both numeric checks and stay strings.
        if (raw.matches("-?\\d+")) {
            try {
                long v = Long.parseLong(raw);
                if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return (int) v;
                return v;
            } catch (NumberFormatException ignored) {
                // fall through
            }
        }
        // A dot with at least one digit after it is required: "1.5", ".5" and "-0.5" become
        // doubles, as do "5.0E-4" and "1.23456789E7" with the exponent Double.toString writes,
        // while "1." and "1e3" stay strings.
        if (raw.matches("-?\\d*\\.\\d+(E-?\\d+)?")) {
            try {
                return Double.parseDouble(raw);
            } catch (NumberFormatException ignored) {
                // fall through
            }
        }
        return raw;
    }

    private static String stringify(Object value) {
        // A null value is written as the text "null", which coerce reads back as the string
        // "null".
        return value == null ? "null" : String.valueOf(value);
    }
}
