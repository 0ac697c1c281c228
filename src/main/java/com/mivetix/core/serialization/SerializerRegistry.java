/*
 * Registers serializer entries and finds them by type, namespace and format taken together.
 */
package com.mivetix.core.serialization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serializers known for a type, namespace and format.
 */
public class SerializerRegistry {

    public record SerializerEntry(String type, String namespace, SerializationFormat format) {}

    /**
     * Each entry is its own key. A record's equals covers all three components, so get can look up
     * with a freshly built entry, and registering an equal entry replaces the old one.
     */
    private final Map<SerializerEntry, SerializerEntry> entries = new ConcurrentHashMap<>();

    public void register(SerializerEntry entry) {
        entries.put(entry, entry);
    }

    /** The entry registered for the type, namespace and format, or null. */
    public SerializerEntry get(String type, String namespace, SerializationFormat format) {
        return entries.get(new SerializerEntry(type, namespace, format));
    }
}
