package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the correct serializer for a given schema based on format preference.
 */
public class SerializerResolver {

    private static final Logger log = LoggerFactory.getLogger(SerializerResolver.class);
    private final SerializerRegistry registry;
    /**
     * ConcurrentHashMap: a null schemaId or format throws NullPointerException in both
     * setFormatPreference and resolveFormat.
     */
    private final Map<String, SerializationFormat> formatPreferences = new ConcurrentHashMap<>();
    private final JsonSerializer jsonSerializer;
    private final BinaryCodec binaryCodec;

    public SerializerResolver(SerializerRegistry registry) {
        this.registry = registry;
        this.jsonSerializer = new JsonSerializer();
        this.binaryCodec = new BinaryCodec();
    }

    /**
     * Resolves the format to use for a schema.
     * @param schemaId schema identifier
     * @return serialization format (JSON if no preference is set)
     */
    public SerializationFormat resolveFormat(String schemaId) {
        return formatPreferences.getOrDefault(schemaId, SerializationFormat.JSON);
    }

    /**
     * Sets a format preference for a schema.
     * @param schemaId schema identifier
     * @param format preferred format
     */
    public void setFormatPreference(String schemaId, SerializationFormat format) {
        formatPreferences.put(schemaId, format);
    }

    /**
     * Resolves a serializer entry for the given type, namespace and format.
     * Falls back to JSON if no serializer for the format is registered.
     * @param type type name
     * @param namespace namespace
     * @param format preferred format
     * @return serializer entry (null if not found)
     */
    public SerializerRegistry.SerializerEntry resolve(String type, String namespace,
                                                      SerializationFormat format) {
        // When format is already JSON, the fallback repeats the same lookup.
        var entry = registry.get(type, namespace, format);
        if (entry == null) {
            entry = registry.get(type, namespace, SerializationFormat.JSON);
        }
        // Null is returned after the warning, and callers must handle it.
        if (entry == null) {
            log.warn("No serializer found for {} in namespace {} with format {}",
                    type, namespace, format);
        }
        return entry;
    }

    /**
     * Serializes an object using the given format.
     * @param obj object to serialize
     * @param format target format
     * @return byte array
     */
    @SuppressWarnings("unchecked")
    public byte[] serialize(Object obj, SerializationFormat format) {
        log.debug("Serializing object with format {}", format);
        // A null format throws NullPointerException at the switch.
        return switch (format) {
            // All three binary formats call the same codec, and no format is passed to it.
            case CBOR, MESSAGEPACK, BINARY_HERO -> {
                // Maps go to the codec as they are, through an unchecked cast. Other objects pass
                // through toMap, where numbers become Double.
                yield obj instanceof Map<?, ?> m ? binaryCodec.encode((Map<String, Object>) m)
                        : binaryCodec.encode(jsonSerializer.toMap(obj));
            }
            // JSON and every other format are written as UTF-8 JSON.
            default -> jsonSerializer.toJson(obj).getBytes(StandardCharsets.UTF_8);
        };
    }

    /**
     * Deserializes bytes using the given format.
     * @param data serialized bytes
     * @param format source format
     * @param type target class
     * @return deserialized instance
     */
    public <T> T deserialize(byte[] data, SerializationFormat format, Class<T> type) {
        // A null array throws NullPointerException here, before the format is examined.
        log.debug("Deserializing {} bytes with format {} to type {}", data.length, format, type);
        return switch (format) {
            case CBOR, MESSAGEPACK, BINARY_HERO -> {
                var map = binaryCodec.decode(data);
                // The decoded map is turned into the target type by a JSON round trip.
                yield jsonSerializer.fromMap(map, type);
            }
            default -> jsonSerializer.fromJsonBytes(data, type);
        };
    }

    /**
     * Returns the underlying JSON serializer.
     * @return JSON serializer
     */
    public JsonSerializer jsonSerializer() {
        return jsonSerializer;
    }

    /**
     * Returns the underlying binary codec.
     * @return binary codec
     */
    public BinaryCodec binaryCodec() {
        return binaryCodec;
    }
}
