/*
 * Maps feature IDs to sets of capability IDs and decides whether a feature can run by asking the
 * registry about each required capability at query time. Nothing is cached, so registering or
 * removing capabilities changes availability at once. Requirements are stored as unmodifiable
 * copies in a concurrent map.
 */
package com.mivetix.core.capability;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Capabilities are separated from the features that use them; a feature is
 * available only when all of its required capabilities are present.
 */
public class CapabilityFeatureGate {
    private final CapabilityRegistry registry;
    private final Map<String, Set<String>> featureRequirements = new ConcurrentHashMap<>();

    public CapabilityFeatureGate(CapabilityRegistry registry) {
        if (registry == null) {
            throw new IllegalArgumentException("registry must not be null");
        }
        this.registry = registry;
    }

    public void registerFeature(String featureId, Set<String> requiredCapabilities) {
        if (featureId == null || featureId.isBlank()) {
            throw new IllegalArgumentException("featureId must not be blank");
        }
        // A null set stores no requirements, which makes the feature always available; registering
        // an existing ID again replaces its requirements.
        featureRequirements.put(featureId, requiredCapabilities == null
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(requiredCapabilities)));
    }

    public void registerFeature(String featureId, String... requiredCapabilities) {
        Set<String> required = new LinkedHashSet<>();
        if (requiredCapabilities != null) {
            Collections.addAll(required, requiredCapabilities);
        }
        registerFeature(featureId, required);
    }

    public boolean isFeatureRegistered(String featureId) {
        return featureRequirements.containsKey(featureId);
    }

    public boolean isFeatureAvailable(String featureId) {
        // An ID that was never registered also has nothing missing and so reports as available;
        // isFeatureRegistered tells the two cases apart.
        return missingCapabilities(featureId).isEmpty();
    }

    public Set<String> missingCapabilities(String featureId) {
        Set<String> required = featureRequirements.get(featureId);
        if (required == null) {
            return Set.of();
        }

        // Each requirement goes through registry.has, so one granted only through a parent link
        // counts as present; the result keeps the order the requirements were given in.
        return required.stream()
                .filter(capability -> !registry.has(capability))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<String> featuresRequiring(String capabilityId) {
        // Reverse lookup over all features, e.g. to see which features stop working when a
        // capability is unregistered.
        return featureRequirements.entrySet().stream()
                .filter(e -> e.getValue().contains(capabilityId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<String> allFeatureIds() {
        // Returns a snapshot copy, not a live view of the map.
        return Collections.unmodifiableSet(new LinkedHashSet<>(featureRequirements.keySet()));
    }

    public void unregisterFeature(String featureId) {
        featureRequirements.remove(featureId);
    }

    public void clear() {
        featureRequirements.clear();
    }

    public int featureCount() {
        return featureRequirements.size();
    }

    public CapabilityRegistry registry() {
        return registry;
    }
}
