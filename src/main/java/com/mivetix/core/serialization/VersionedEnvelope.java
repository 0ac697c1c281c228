package com.mivetix.core.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Versioned payload envelope. Wraps a payload with a {@code schemaId},
 * {@code version}, and opaque payload map, and can carry itself through a
 * {@link PayloadMigrator} from one version to another.
 *
 * @param schemaId logical schema identifier
 * @param version  schema version of the wrapped payload
 * @param payload  opaque payload map (treated as immutable)
 */
public record VersionedEnvelope(String schemaId, int version, Map<String, Object> payload) {

    /**
     * Creates a new versioned envelope.
     */
    public VersionedEnvelope {
        // fromJson passes "" for a missing schemaId, so that case fails here.
        if (schemaId == null || schemaId.isBlank()) {
            throw new IllegalArgumentException("schemaId must not be blank");
        }
        // Versions start at 1, and fromJson defaults to 1 when the key is missing.
        if (version < 1) {
            throw new IllegalArgumentException("version must be >= 1");
        }
        // A shallow, insertion-ordered, unmodifiable copy, so nested maps or lists can still be
        // changed. Null becomes an empty map.
        payload = payload == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(payload));
    }

    /**
     * Convenience factory.
     *
     * @param schemaId schema identifier
     * @param version  schema version
     * @param payload  opaque payload map
     * @return new envelope
     */
    public static VersionedEnvelope of(String schemaId, int version, Map<String, Object> payload) {
        return new VersionedEnvelope(schemaId, version, payload);
    }

    /**
     * Serializes this envelope to a JSON string.
     *
     * @param serializer serializer to use
     * @return JSON string with keys {@code schemaId}, {@code version}, {@code payload}
     */
    public String toJson(JsonSerializer serializer) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaId", schemaId);
        root.addProperty("version", version);
        // The payload goes through the serializer's own Gson, so its null handling and escaping
        // settings apply.
        root.add("payload", serializer.gson().toJsonTree(payload));
        return serializer.gson().toJson(root);
    }

    /**
     * Parses a JSON string into a versioned envelope.
     *
     * @param json       JSON string (must contain a {@code schemaId} key;
     *                   {@code version} defaults to 1)
     * @param serializer serializer to use
     * @return parsed envelope
     */
    public static VersionedEnvelope fromJson(String json, JsonSerializer serializer) {
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonObject()) {
            throw new IllegalArgumentException("Versioned envelope must be a JSON object");
        }
        JsonObject obj = el.getAsJsonObject();
        String schemaId = obj.has("schemaId") ? obj.get("schemaId").getAsString() : "";
        int version = obj.has("version") ? obj.get("version").getAsInt() : 1;
        Map<String, Object> payload = obj.has("payload")
                ? serializer.toMap(obj.get("payload"))
                : Map.of();
        return new VersionedEnvelope(schemaId, version, payload);
    }

    /**
     * Migrates this envelope to the target version through the given
     * migrator. The returned envelope carries the higher of the current and
     * target versions; missing migration steps leave the payload unchanged.
     *
     * @param migrator      migration engine
     * @param targetVersion desired schema version
     * @return migrated envelope
     */
    public VersionedEnvelope migrateTo(PayloadMigrator migrator, int targetVersion) {
        Map<String, Object> migrated = migrator.migrate(schemaId, payload, version, targetVersion);
        // Math.max keeps the envelope from going to a lower version. The version advances to the
        // target even if steps were missing; e.g. v2→5 with no step from 3 is labelled 5 after
        // only steps 2 and 4 ran.
        return new VersionedEnvelope(schemaId, Math.max(version, targetVersion), migrated);
    }
}
