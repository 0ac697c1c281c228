package com.mivetix.core.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Primary JSON serializer wrapping Gson. Provides generic toJson/fromJson,
 * Map conversions, tolerant deserialization with schema validation, and
 * field renaming.
 */
public class JsonSerializer {

    private final Gson gson;

    /**
     * Creates a serializer with default Gson configuration.
     */
    public JsonSerializer() {
        this(new GsonBuilder()
                .disableHtmlEscaping()
                .serializeNulls()
                .create());
    }

    /**
     * Creates a serializer with the given Gson instance.
     *
     * @param gson pre-configured Gson instance
     */
    public JsonSerializer(Gson gson) {
        // A null argument falls back to plain Gson defaults, which escape HTML and omit null
        // fields, unlike the no-argument constructor.
        this.gson = gson != null ? gson : new Gson();
    }

    // ---- Core serialization ----

    /**
     * Serializes an object to a JSON string.
     *
     * @param obj any object
     * @return JSON string
     */
    public String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Serializes an object to a pretty-printed JSON string.
     *
     * @param obj any object
     * @return indented JSON string
     */
    public String toPrettyJson(Object obj) {
        // Builds a new Gson on every call instead of using the configured one, so null fields are
        // omitted and adapters on the injected instance do not apply.
        return new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create()
                .toJson(obj);
    }

    /**
     * Serializes an object to a JSON byte array (UTF-8).
     *
     * @param obj any object
     * @return JSON bytes
     */
    public byte[] toJsonBytes(Object obj) {
        return toJson(obj).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deserializes a JSON string to the specified type.
     *
     * @param json JSON string
     * @param type target class
     * @param <T>  target type
     * @return deserialized instance
     */
    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * Deserializes a JSON string to the specified generic type.
     *
     * @param json JSON string
     * @param type target Type (for generics)
     * @param <T>  target type
     * @return deserialized instance
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(String json, java.lang.reflect.Type type) {
        return (T) gson.fromJson(json, type);
    }

    /**
     * Deserializes JSON bytes to the specified type.
     *
     * @param data JSON bytes (UTF-8)
     * @param type target class
     * @param <T>  target type
     * @return deserialized instance
     */
    public <T> T fromJsonBytes(byte[] data, Class<T> type) {
        // A null array throws NullPointerException from the String constructor.
        return gson.fromJson(new String(data, StandardCharsets.UTF_8), type);
    }

    /**
     * Parses a JSON string into a raw JsonElement.
     *
     * @param json JSON string
     * @return JSON element
     */
    public JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    // ---- Map conversions ----

    /**
     * Converts an object to a Map.
     *
     * @param obj any object
     * @return map representation
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap(Object obj) {
        // Null yields an empty mutable map, not null.
        if (obj == null) return new LinkedHashMap<>();
        if (obj instanceof Map<?, ?> m) {
            var result = new LinkedHashMap<String, Object>();
            // Keys go through String.valueOf, so a null key becomes "null" and two keys with the
            // same text collapse to the later one. Values are kept as they are, not converted.
            m.forEach((k, v) -> result.put(String.valueOf(k), v));
            return result;
        }
        // Round trip through JSON. Gson reads numbers into Object as Double by default, so a field
        // holding 5 comes back as 5.0.
        return gson.fromJson(gson.toJson(obj),
                new TypeToken<Map<String, Object>>() {}.getType());
    }

    /**
     * Converts a JsonElement to a Map. Returns empty map for non-objects.
     *
     * @param element JSON element
     * @return map representation
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return new LinkedHashMap<>();
        }
        return gson.fromJson(element, new TypeToken<Map<String, Object>>() {}.getType());
    }

    /**
     * Converts a Map to a typed object.
     *
     * @param map  source map
     * @param type target class
     * @param <T>  target type
     * @return typed instance
     */
    public <T> T fromMap(Map<String, Object> map, Class<T> type) {
        return gson.fromJson(gson.toJson(map), type);
    }

    // ---- Tolerant deserialization ----

    /**
     * Deserializes a map to the specified type while:
     * <ul>
     *   <li>Renaming fields listed in {@code renames} (key=old name, value=new name)</li>
     *   <li>Injecting defaults for missing schema fields</li>
     *   <li>Failing strictly on required-field violations</li>
     * </ul>
     *
     * @param input    source map
     * @param type     target class
     * @param schema   schema definition (may list known fields, defaults, required fields)
     * @param renames  field renames (old key -> new key); may be null
     * @param <T>      target type
     * @return deserialized instance
     */
    public <T> T fromMapTolerant(Map<String, Object> input, Class<T> type,
                                 SchemaDefinition schema,
                                 Map<String, String> renames) {
        // Works on a copy, so the caller's map is never changed. A null input counts as empty.
        var working = new LinkedHashMap<String, Object>(input != null ? input : Map.of());

        // Apply renames
        if (renames != null) {
            renames.forEach((oldName, newName) -> {
                // A rename applies only when the new key is absent. With {"old":1,"new":2} and
                // old→new, both keys stay.
                if (working.containsKey(oldName) && !working.containsKey(newName)) {
                    working.put(newName, working.remove(oldName));
                }
            });
        }

        // Inject defaults
        if (schema != null && schema.defaultValues() != null) {
            // Defaults run after renames, so a renamed field already counts as present. Each
            // default is coerced first, e.g. "42" becomes Integer 42.
            schema.defaultValues().forEach((k, v) -> working.putIfAbsent(k, coerce(v)));
        }

        // Validate required fields
        if (schema != null) {
            List<FieldDefinition> fields = schema.fields();
            if (fields != null) {
                for (FieldDefinition f : fields) {
                    // This is only a presence check. A key mapped to null, including one set from
                    // a "null" default, satisfies it. The first missing field throws.
                    if (f.required() && !working.containsKey(f.name())) {
                        throw new SchemaValidationException(
                                "Missing required field: " + f.name());
                    }
                }
            }
            List<String> required = schema.requiredFields();
            if (required != null) {
                for (String req : required) {
                    if (!working.containsKey(req)) {
                        throw new SchemaValidationException(
                                "Missing required field: " + req);
                    }
                }
            }
        }

        // Keys with no matching field in the target type are ignored by Gson.
        return gson.fromJson(gson.toJson(working), type);
    }

    /**
     * Tolerant deserialization from a raw JSON string. Injects defaults and
     * validates required fields.
     *
     * @param json   JSON string
     * @param type   target class
     * @param schema schema definition
     * @param <T>    target type
     * @return deserialized instance
     */
    public <T> T fromJsonTolerant(String json, Class<T> type, SchemaDefinition schema) {
        return fromJsonTolerant(json, type, schema, null);
    }

    /**
     * Tolerant deserialization from a raw JSON string with field renaming.
     *
     * @param json    JSON string
     * @param type    target class
     * @param schema  schema definition
     * @param renames field renames (old -> new); may be null
     * @param <T>     target type
     * @return deserialized instance
     */
    public <T> T fromJsonTolerant(String json, Class<T> type,
                                  SchemaDefinition schema,
                                  Map<String, String> renames) {
        // Malformed JSON throws JsonSyntaxException. A non-object value, such as an array or
        // number, becomes an empty map, so only defaults and required fields decide the result.
        JsonElement el = JsonParser.parseString(json);
        Map<String, Object> map = toMap(el);
        return fromMapTolerant(map, type, schema, renames);
    }

    /**
     * Coerces string values from defaults/schemas into Java-native types where
     * possible (booleans, numbers).
     */
    private static Object coerce(String raw) {
        if (raw == null) return null;
        // Matches are case-sensitive, so "True" stays a string.
        return switch (raw) {
            case "true" -> true;
            case "false" -> false;
            case "null" -> null;
            default -> {
                try {
                    // Values that fit in an int become Integer, larger ones Long; e.g.
                    // "3000000000" becomes Long. Digits beyond the long range throw and fall back
                    // to the raw string.
                    if (raw.matches("-?\\d+")) {
                        long n = Long.parseLong(raw);
                        yield (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) ? (int) n : n;
                    } else if (raw.matches("-?\\d*\\.\\d+")) {
                        yield Double.parseDouble(raw);
                    }
                } catch (NumberFormatException ignored) {}
                yield raw;
            }
        };
    }

    /**
     * Validation exception thrown on required-field violations during
     * tolerant deserialization.
     */
    public static class SchemaValidationException extends RuntimeException {
        public SchemaValidationException(String message) {
            super(message);
        }
    }

    /**
     * Returns the underlying Gson instance.
     *
     * @return Gson
     */
    public Gson gson() {
        return gson;
    }
}
