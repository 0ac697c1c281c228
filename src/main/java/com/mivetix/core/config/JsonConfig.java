package com.mivetix.core.config;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.IConfigurationValidator;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * JSON-backed config implementation that supports dot-path access, change listeners, and
 * per-key validation via {@link IConfigurationValidator}.
 *
 * <p><b>Thread-safety:</b> {@code changeListeners} is a {@link CopyOnWriteArrayList} so change
 * notifications can iterate safely while other threads register/unregister. The backing {@code data}
 * map is a {@link ConcurrentHashMap}; structural mutations (nested-path creation in {@link #setPath})
 * are best-effort, not transactional.
 *
 * <p><b>Disposal:</b> does not hold any releasable resources of its own; call
 * {@link #unregisterValidator(String)} to drop individual validators but otherwise the object can
 * simply be garbage collected. {@link #reset()} clears all values without removing
 * listeners/validators. */
public class JsonConfig implements Config {

    private static final Logger log = LoggerFactory.getLogger(JsonConfig.class);

    private final String name;
    private final String namespace;
    private final Path file;
    /**
     * Only the top level is concurrent. Nested maps created by setPath or the parser are plain
     * LinkedHashMaps, and a ConcurrentHashMap holds no null keys or values.
     */
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private final List<Consumer<Config>> changeListeners = new CopyOnWriteArrayList<>();
    // key -> validators, checked on set() to reject invalid values before they are persisted
    private final Map<String, List<IConfigurationValidator>> validators = new ConcurrentHashMap<>();

    /**
     * Creates a config backed by {@code file}, identified by {@code namespace}/{@code name}.
     *
     * @param namespace owning namespace
     * @param name      logical config name
     * @param file      location on disk where the JSON document is stored
     */
    public JsonConfig(String namespace, String name, Path file) {
        this.namespace = namespace;
        this.name = name;
        this.file = file;
    }

    public String name() {
        return name;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    /**
     * Reads a boolean at dot-path {@code key}, falling back to {@code def} if absent or not a
     * boolean.
     *
     * @param key the dot-separated path (e.g. {@code "ui.darkMode"})
     * @param def value returned when the key is missing or the wrong type
     * @return the stored boolean or {@code def}
     */
    public boolean getBoolean(String key, boolean def) {
        Object val = getPath(key);
        // Only a real Boolean counts; the string "true" yields def.
        if (val instanceof Boolean b) return b;
        return def;
    }

    /**
     * Reads an int at dot-path {@code key}, falling back to {@code def} if absent or non-numeric.
     */
    public int getInt(String key, int def) {
        Object val = getPath(key);
        // A fractional number truncates: 2.9 reads as 2.
        if (val instanceof Number n) return n.intValue();
        return def;
    }

    /**
     * Reads a long at dot-path {@code key}, falling back to {@code def} if absent or non-numeric.
     */
    public long getLong(String key, long def) {
        Object val = getPath(key);
        if (val instanceof Number n) return n.longValue();
        return def;
    }

    /**
     * Reads a double at dot-path {@code key}, falling back to {@code def} if absent or non-numeric.
     */
    public double getDouble(String key, double def) {
        Object val = getPath(key);
        if (val instanceof Number n) return n.doubleValue();
        return def;
    }

    /**
     * Reads a string at dot-path {@code key}, falling back to {@code def} if absent or not a
     * string.
     */
    public String getString(String key, String def) {
        Object val = getPath(key);
        if (val instanceof String s) return s;
        return def;
    }

    /**
     * Reads an enum constant from the string value at {@code key} (matched on uppercase name),
     * defaulting to {@code def} on absence or unknown value.
     *
     * @param key   dot-path
     * @param clazz the enum type
     * @param def   fallback
     * @param <T>   the enum type
     * @return the parsed constant or {@code def}
     */
    public <T extends Enum<T>> T getEnum(String key, Class<T> clazz, T def) {
        String val = getString(key, null);
        if (val != null) {
            try {
                // Matches on the upper-cased stored text, so "dark" finds a constant named DARK.
                // An unknown name gives def.
                return Enum.valueOf(clazz, val.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Stores {@code value} at dot-path {@code key} if every registered validator accepts it, then
     * notifies change listeners. A rejected value leaves the data unchanged.
     */
    public void set(String key, Object value) {
        // Validators are looked up by the exact key passed in, so a validator on "ui" does not
        // gate "ui.darkMode".
        if (!runValidators(key, value)) return;
        setPath(key, value);
        // Listeners run on the calling thread after the write, once per accepted set.
        changeListeners.forEach(l -> l.accept(this));
    }

    /**
     * Registers a validator that gates writes to {@code key}: the validator is consulted on
     * {@link #set(String, Object)}; an invalid value leaves the existing data untouched and emits a
     * warning. Multiple validators on the same key are checked in registration order, and a single
     * rejection short-circuits the rest.
     *
     * @param key       exact dot-path the validator governs (no prefix matching)
     * @param validator the validator to register
     */
    public void registerValidator(String key, IConfigurationValidator validator) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(validator, "validator");
        // computeIfAbsent is atomic on the concurrent map, so concurrent registrations for one key
        // share a single list.
        validators.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(validator);
    }

    /**
     * Removes every validator registered against {@code key}.
     *
     * @param key the dot-path whose validators should be dropped
     */
    public void unregisterValidator(String key) {
        validators.remove(key);
    }

    /**
     * Runs every validator registered for {@code path} against {@code value}; short-circuits on the
     * first failure so only one warning is logged per rejected write.
     *
     * @return {@code true} if no validator rejects the value, {@code false} otherwise
     */
    private boolean runValidators(String path, Object value) {
        List<IConfigurationValidator> list = validators.get(path);
        if (list == null || list.isEmpty()) return true;
        for (IConfigurationValidator validator : list) {
            IConfigurationValidator.ValidationResult result = validator.validate(path, value);
            if (!result.valid()) {
                log.warn("Rejected invalid value '{}' for config key '{}': {}",
                        value, path, result.message());
                return false;
            }
        }
        return true;
    }

    /**
     * @param key dot-path
     * @return {@code true} if a value is stored at that path
     */
    public boolean has(String key) {
        // A stored null counts as absent, the same as a missing path.
        return getPath(key) != null;
    }

    /**
     * Removes the value at dot-path {@code key} and notifies change listeners. No-op if the path's
     * parent is missing or not a map.
     *
     * @param key dot-path of the value to remove
     */
    public void remove(String key) {
        String[] parts = key.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            // A missing or non-map intermediate stops the walk with no change and no notification.
            if (!(next instanceof Map)) return;
            current = (Map<String, Object>) next;
        }
        current.remove(parts[parts.length - 1]);
        // Fires even when the final key was absent, as long as every parent exists.
        changeListeners.forEach(l -> l.accept(this));
    }

    /** Writes the entire data map to the backing JSON file, creating parent dirs as needed. */
    @Override
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            // newBufferedWriter truncates an existing file before writing. Failures are logged,
            // not thrown.
            try (Writer writer = Files.newBufferedWriter(file)) {
                writeJson(writer, data, 0);
            }
        } catch (IOException e) {
            log.error(e, "Failed to save config: {}/{}", namespace, name);
        }
    }

    /**
     * Reads the backing file and parses it; non-map root documents are ignored and leave {@code data}
     * untouched. Empty or missing files are a no-op.
     */
    @Override
    public void load() {
        if (!Files.exists(file)) return;
        try {
            String content = Files.readString(file);
            // A blank file keeps the current data instead of clearing it. load never notifies
            // listeners.
            if (content.isBlank()) return;
            Object parsed = parseJson(content);
            if (parsed instanceof Map) {
                // Clearing happens only once a map root is parsed, so other roots leave data as it
                // was. A top-level null is left out, as the map holds no nulls and has() treats
                // it as absent anyway.
                data.clear();
                ((Map<String, Object>) parsed).forEach((k, v) -> { if (v != null) data.put(k, v); });
            }
        } catch (Exception e) {
            log.error(e, "Failed to load config: {}/{}", namespace, name);
        }
    }

    /** Clears all stored values. Registered listeners and validators are left intact. */
    @Override
    public void reset() {
        data.clear();
    }

    /**
     * Registers a listener fired after every successful {@link #set(String, Object)} or
     * {@link #remove(String)}.
     *
     * @param listener callback receiving {@code this}
     */
    public void onChanged(Consumer<Config> listener) {
        changeListeners.add(listener);
    }

    /** @return the backing file path */
    public Path file() {
        return file;
    }

    /** @return number of registered change listeners */
    public int listenerCount() {
        return changeListeners.size();
    }

    /** @return number of keys that have at least one registered validator */
    public int validatorCount() {
        return validators.size();
    }

    /** @return immutable view of keys that have validators registered */
    public Set<String> validatorKeys() {
        return Set.copyOf(validators.keySet());
    }

    /** @return number of leaf keys in the (nested) data */
    public int keyCount() {
        return flattened().size();
    }

    /** @return the current data serialized as a JSON document string (whitespace-formatted) */
    public String toJson() {
        StringWriter writer = new StringWriter();
        try {
            // Copies the top level first so serialization iterates a snapshot of keys. Nested maps
            // are still shared.
            writeJson(writer, new LinkedHashMap<>(data), 0);
        } catch (IOException e) {
            log.error(e, "Failed to serialize config: {}/{}", namespace, name);
            return "{}";
        }
        return writer.toString();
    }

    /**
     * Replaces {@code data} by parsing {@code json}; a null/blank/malformed input clears the map and
     * logs on error, and non-map roots are ignored.
     */
    public void loadFromString(String json) {
        if (json == null || json.isBlank()) {
            reset();
            return;
        }
        try {
            Object parsed = parseJson(json);
            // Data is cleared before the root type is checked, so a non-map root leaves the config
            // empty.
            data.clear();
            if (parsed instanceof Map) {
                ((Map<String, Object>) parsed).forEach((k, v) -> { if (v != null) data.put(k, v); });
            }
        } catch (Exception e) {
            log.error(e, "Failed to parse config JSON: {}/{}", namespace, name);
            // Any parse exception, not only I/O, empties the config.
            reset();
        }
    }

    /** @return a shallow copy of the nested data map */
    public Map<String, Object> dataCopy() {
        return new LinkedHashMap<>(data);
    }

    /** @return a flattened dot-path → leaf-value map snapshot of the nested data */
    public Map<String, Object> flattened() {
        Map<String, Object> flat = new LinkedHashMap<>();
        // For example, {"ui": {"darkMode": true}} flattens to "ui.darkMode" -> true. Lists are
        // leaves, and an empty nested map adds no key.
        flattenInto("", data, flat);
        return flat;
    }

    private void flattenInto(String prefix, Map<String, Object> map, Map<String, Object> out) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> nested) {
                flattenInto(key, (Map<String, Object>) nested, out);
            } else {
                out.put(key, entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return "JsonConfig{" + namespace + "/" + name + " -> " + file + ", keys=" + keyCount()
                + ", listeners=" + changeListeners.size()
                + ", validatedKeys=" + validators.size() + "}";
    }

    private Object getPath(String path) {
        // String.split drops trailing empty parts, so "a.b." is read as "a.b".
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            // A missing or non-map intermediate segment means the path has no value.
            if (!(next instanceof Map)) return null;
            current = (Map<String, Object>) next;
        }
        return current.get(parts[parts.length - 1]);
    }

    private void setPath(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            // Missing intermediate maps are created on the way down.
            current.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
            Object next = current.get(parts[i]);
            // An intermediate holding a non-map value is overwritten: with "a" = 5, set("a.b", 1)
            // leaves "a" = {"b": 1}.
            if (!(next instanceof Map)) {
                Map<String, Object> replacement = new LinkedHashMap<>();
                current.put(parts[i], replacement);
                current = replacement;
            } else {
                current = (Map<String, Object>) next;
            }
        }
        // For a single-segment key this writes into the ConcurrentHashMap, which throws
        // NullPointerException on a null value.
        current.put(parts[parts.length - 1], value);
    }

    private void writeJson(Writer writer, Map<String, Object> map, int indent) throws IOException {
        // Two spaces per level; the closing brace aligns with the parent's indentation.
        String ind = "  ".repeat(indent);
        String innerInd = "  ".repeat(indent + 1);
        writer.write("{\n");
        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A comma goes before every entry except the first, so no trailing comma is written.
            if (!first) writer.write(",\n");
            first = false;
            writer.write(innerInd + "\"" + escapeJson(entry.getKey()) + "\": ");
            writeValue(writer, entry.getValue(), indent + 1);
        }
        writer.write("\n" + ind + "}");
    }

    private void writeValue(Writer writer, Object value, int indent) throws IOException {
        if (value == null) {
            writer.write("null");
        } else if (value instanceof String s) {
            writer.write("\"" + escapeJson(s) + "\"");
        } else if (value instanceof Boolean || value instanceof Number) {
            writer.write(value.toString());
        } else if (value instanceof Map) {
            writeJson(writer, (Map<String, Object>) value, indent);
        } else if (value instanceof List<?> list) {
            // Arrays stay on one line, while nested maps inside them still break lines at the
            // given indent.
            writer.write("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) writer.write(", ");
                writeValue(writer, list.get(i), indent);
            }
            writer.write("]");
        } else {
            // Any other type is written as its toString in quotes.
            writer.write("\"" + escapeJson(value.toString()) + "\"");
        }
    }

    private String escapeJson(String s) {
        // Backslash is replaced first so the backslashes added by later replacements are not
        // doubled; for example, a"b becomes a\"b.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private Object parseJson(String json) {
        json = json.strip();
        if (json.startsWith("{")) return parseObject(json);
        if (json.startsWith("[")) return parseArray(json);
        if (json.startsWith("\"")) return parseString(json);
        // An integer without a dot comes back as Integer. Text that is no number is returned as
        // is.
        if (json.equals("true") || json.equals("false")) return Boolean.parseBoolean(json);
        if (json.equals("null")) return null;
        try {
            if (json.contains(".")) return Double.parseDouble(json);
            return Integer.parseInt(json);
        } catch (NumberFormatException e) {
            return json;
        }
    }

    private Map<String, Object> parseObject(String json) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Callers pass text already starting with '{', so the index taken from the unstripped
        // string lines up with the stripped one.
        json = json.strip().substring(1, json.lastIndexOf('}')).strip();
        if (json.isEmpty()) return result;
        int i = 0;
        while (i < json.length()) {
            while (i < json.length() && json.charAt(i) <= ' ') i++;
            if (i >= json.length()) break;
            // Commas are skipped as separators, and characters at or below space count as
            // whitespace.
            if (json.charAt(i) == ',') { i++; continue; }
            if (json.charAt(i) == '}') break;
            if (json.charAt(i) == '"') {
                int end = closingQuote(json, i);
                String key = unescapeJson(json.substring(i + 1, end));
                i = json.indexOf(':', end + 1) + 1;
                while (i < json.length() && json.charAt(i) <= ' ') i++;
                // nextPos is an out-parameter so parseValue can return both the value and where
                // parsing stopped.
                int[] nextPos = new int[1];
                Object value = parseValue(json, i, nextPos);
                result.put(key, value);
                i = nextPos[0];
            } else {
                i++;
            }
        }
        return result;
    }

    private List<Object> parseArray(String json) {
        List<Object> result = new ArrayList<>();
        json = json.strip().substring(1, json.lastIndexOf(']')).strip();
        if (json.isEmpty()) return result;
        int i = 0;
        while (i < json.length()) {
            while (i < json.length() && json.charAt(i) <= ' ') i++;
            if (i >= json.length()) break;
            if (json.charAt(i) == ',') { i++; continue; }
            int[] nextPos = new int[1];
            Object value = parseValue(json, i, nextPos);
            result.add(value);
            i = nextPos[0];
        }
        return result;
    }

    private Object parseValue(String json, int start, int[] nextPos) {
        int i = start;
        while (i < json.length() && json.charAt(i) <= ' ') i++;
        if (i >= json.length()) { nextPos[0] = i; return null; }
        char c = json.charAt(i);
        if (c == '{') {
            // Finds the matching close by counting nesting depth; j ends just past it.
            int depth = 1; int j = i + 1;
            while (j < json.length() && depth > 0) {
                if (json.charAt(j) == '"') j = skipString(json, j);
                else if (json.charAt(j) == '{') depth++;
                else if (json.charAt(j) == '}') depth--;
                j++;
            }
            String sub = json.substring(i, j);
            nextPos[0] = j;
            return parseObject(sub);
        }
        if (c == '[') {
            int depth = 1; int j = i + 1;
            while (j < json.length() && depth > 0) {
                if (json.charAt(j) == '"') j = skipString(json, j);
                else if (json.charAt(j) == '[') depth++;
                else if (json.charAt(j) == ']') depth--;
                j++;
            }
            String sub = json.substring(i, j);
            nextPos[0] = j;
            return parseArray(sub);
        }
        if (c == '"') {
            int end = closingQuote(json, i);
            nextPos[0] = end + 1;
            return unescapeJson(json.substring(i + 1, end));
        }
        if (c == 't' || c == 'f') {
            // Literals advance the cursor by their length: four for true and null, five for false.
            if (json.startsWith("true", i)) { nextPos[0] = i + 4; return true; }
            if (json.startsWith("false", i)) { nextPos[0] = i + 5; return false; }
        }
        if (c == 'n') {
            if (json.startsWith("null", i)) { nextPos[0] = i + 4; return null; }
        }
        if (c == '-' || (c >= '0' && c <= '9')) {
            int j = i;
            if (json.charAt(j) == '-') j++;
            while (j < json.length() && (Character.isDigit(json.charAt(j)) || ".eE+-".indexOf(json.charAt(j)) >= 0)) j++;
            String num = json.substring(i, j);
            nextPos[0] = j;
            // A fraction or exponent gives a Double; a whole number an Integer when it fits, else a Long.
            if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.parseDouble(num);
            long whole = Long.parseLong(num);
            if (whole == (int) whole) return (int) whole;
            return whole;
        }
        // An unrecognised character advances one position and yields null.
        nextPos[0] = i + 1;
        return null;
    }

    private String parseString(String json) {
        int end = closingQuote(json, 0);
        // An unterminated string returns everything after the opening quote.
        if (end == -1) return unescapeJson(json.substring(1));
        return unescapeJson(json.substring(1, end));
    }

    /** Index of the quote closing the string opened at {@code open}, or -1; a backslash escapes the next character. */
    private static int closingQuote(String json, int open) {
        for (int j = open + 1; j < json.length(); j++) {
            if (json.charAt(j) == '\\') j++;
            else if (json.charAt(j) == '"') return j;
        }
        return -1;
    }

    /** Index of the closing quote of the string opened at {@code open}; an unterminated string is a parse error. */
    private static int skipString(String json, int open) {
        int end = closingQuote(json, open);
        if (end == -1) throw new IllegalArgumentException("Unterminated string in config JSON");
        return end;
    }

    /** Reverses {@link #escapeJson(String)}. */
    private static String unescapeJson(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
            }
            out.append(c);
        }
        return out.toString();
    }
}
