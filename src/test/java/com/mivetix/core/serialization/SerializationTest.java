/*
 * Tests serialization. JsonSerializer must round-trip a record, including nested lists and maps.
 * Its tolerant reading must apply field aliases and default values, and reject input missing a
 * required field. PayloadMigrator moves a VersionedEnvelope through version steps, and the result
 * survives a JSON round trip. SerializerResolver must round-trip the record in JSON and CBOR,
 * encode nested values with its binary codec, and choose formats from registered entries and
 * preferences.
 */
package com.mivetix.core.serialization;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializationTest {

    record Profile(String name, int level, boolean premium, List<String> tags, Map<String, Object> extra) {}

    private final JsonSerializer json = new JsonSerializer();
    /**
     * The extra map holds a double, so equality after a round trip needs numbers read back as the
     * same Double.
     */
    private final Profile profile = new Profile("alex", 7, true, List.of("pvp"), Map.of("note", "hi", "score", 1.5));

    @Test
    void jsonRoundTripAndTolerantReading() {
        assertEquals(profile, json.fromJson(json.toJson(profile), Profile.class));

        SchemaDefinition schema = new SchemaDefinition(List.of(new FieldDefinition("name", true)),
                List.of("level"), Map.of("level", "3", "premium", "true"));
        // "username" is renamed to the required field name. The missing level and premium take the
        // string defaults "3" and "true", converted to 3 and true.
        Profile read = json.fromJsonTolerant("{\"username\":\"sam\"}", Profile.class, schema, Map.of("username", "name"));
        assertEquals("sam", read.name());
        assertEquals(3, read.level());
        assertTrue(read.premium());

        JsonSerializer.SchemaValidationException missing = assertThrows(JsonSerializer.SchemaValidationException.class,
                () -> json.fromJsonTolerant("{\"level\":1}", Profile.class, schema));
        assertEquals("Missing required field: name", missing.getMessage());
    }

    @Test
    void envelopeMigratesThroughAChainOfSteps() {
        PayloadMigrator migrator = new PayloadMigrator();
        // Step 1 turns {name} into {fullName}, and step 2 adds level 1, taking version 1 to 3.
        migrator.register(step(1, p -> Map.of("fullName", p.get("name"))));
        migrator.register(step(2, p -> Map.of("fullName", p.get("fullName"), "level", 1)));
        VersionedEnvelope envelope = VersionedEnvelope.of("profile", 1, Map.of("name", "alex"));

        VersionedEnvelope migrated = envelope.migrateTo(migrator, 3);
        assertEquals(3, migrated.version());
        assertEquals(Map.of("fullName", "alex", "level", 1), migrated.payload());

        VersionedEnvelope parsed = VersionedEnvelope.fromJson(migrated.toJson(json), json);
        assertEquals("profile", parsed.schemaId());
        assertEquals(3, parsed.version());
        assertEquals("alex", parsed.payload().get("fullName"));

        assertFalse(migrator.canMigrate("profile", 1, 4));
        // No step starts at 3, so 4 cannot be reached. migrateTo(4) still returns the same payload
        // as at version 3.
        assertEquals(migrated.payload(), envelope.migrateTo(migrator, 4).payload());
        assertThrows(IllegalArgumentException.class, () -> VersionedEnvelope.fromJson("{\"version\":2}", json));
    }

    /**
     * Builds a migration for the "profile" schema that starts at the given version and applies the
     * given change.
     */
    private static PayloadMigrator.PayloadMigration step(int from, java.util.function.UnaryOperator<Map<String, Object>> change) {
        return new PayloadMigrator.PayloadMigration() {
            @Override public String schemaId() { return "profile"; }
            @Override public int fromVersion() { return from; }
            @Override public Map<String, Object> migrate(Map<String, Object> payload) { return change.apply(payload); }
        };
    }

    @Test
    void resolverRoundTripsFormatsAndFindsEntries() {
        SerializerRegistry registry = new SerializerRegistry();
        SerializerRegistry.SerializerEntry jsonEntry =
                new SerializerRegistry.SerializerEntry("profile", "core", SerializationFormat.JSON);
        registry.register(jsonEntry);
        SerializerResolver resolver = new SerializerResolver(registry);

        for (SerializationFormat format : List.of(SerializationFormat.JSON, SerializationFormat.CBOR)) {
            assertEquals(profile, resolver.deserialize(resolver.serialize(profile, format), format, Profile.class));
        }
        // A HashMap is used because Map.of rejects the null value that the codec must round-trip.
        Map<String, Object> nested = new java.util.HashMap<>(Map.of("list", List.of(1.0, "two", false), "map", Map.of("k", "v")));
        nested.put("none", null);
        assertEquals(nested, resolver.binaryCodec().decode(resolver.binaryCodec().encode(nested)));

        assertEquals(SerializationFormat.JSON, resolver.resolveFormat("profile"));
        resolver.setFormatPreference("profile", SerializationFormat.CBOR);
        assertEquals(SerializationFormat.CBOR, resolver.resolveFormat("profile"));
        // The preference changes only resolveFormat. Lookup by schema and owner still returns the
        // JSON entry when CBOR is requested.
        assertEquals(jsonEntry, resolver.resolve("profile", "core", SerializationFormat.CBOR));
        assertNull(resolver.resolve("unknown", "core", SerializationFormat.JSON));
    }
}
