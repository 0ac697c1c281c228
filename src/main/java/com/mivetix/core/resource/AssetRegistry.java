/*
 * Maps asset ids to descriptors in a concurrent map; registering an id again replaces the earlier
 * descriptor.
 */
package com.mivetix.core.resource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of asset descriptors by id.
 */
public class AssetRegistry {

    private final Map<String, AssetDescriptor> descriptors = new ConcurrentHashMap<>();

    /** Registers the descriptor under its id (the namespace is the descriptor's own), replacing an earlier one. */
    public void register(String namespace, AssetDescriptor descriptor) {
        descriptors.put(descriptor.id(), descriptor);
    }

    public Optional<AssetDescriptor> get(String id) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key; a null id
        // simply finds nothing.
        return id == null ? Optional.empty() : Optional.ofNullable(descriptors.get(id));
    }

    public int size() {
        return descriptors.size();
    }

    public void clear() {
        descriptors.clear();
    }
}
