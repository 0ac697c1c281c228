/*
 * Stores capability descriptions by ID, plus a separate child-to-parent link map that forms
 * inheritance chains over those IDs. has counts a capability as present when it is registered or
 * appears as an ancestor of a registered one, and getEffective folds a capability with its
 * ancestors into one description. Parent links may name IDs that are not registered, and each
 * chain walk keeps a visited set, so a cyclic link ends the walk instead of looping.
 */
package com.mivetix.core.capability;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Registry of all known capabilities and their parent links.
 */
public class CapabilityRegistry {

    private final Map<String, CapabilityInfo> capabilities = new ConcurrentHashMap<>();
    private final Map<String, String> parentLinks = new ConcurrentHashMap<>();

    public void register(CapabilityInfo info) {
        // A duplicate ID throws IllegalStateException; CapabilityDetector relies on this when it
        // catches the exception. putIfAbsent checks and stores in one step.
        if (capabilities.putIfAbsent(info.capabilityId(), info) != null) {
            throw new IllegalStateException(
                    "Capability already registered: " + info.capabilityId()
            );
        }
    }

    public void registerWithParent(CapabilityInfo info, String parentId) {
        // register runs first, so a duplicate ID throws before any link is stored; a blank parent,
        // or one equal to the child's own ID, just leaves no link.
        register(info);
        if (parentId != null && !parentId.isBlank() && !parentId.equals(info.capabilityId())) {
            parentLinks.put(info.capabilityId(), parentId);
        }
    }

    /**
     * Unlike registerWithParent this throws on a blank or self parent, and it replaces any
     * existing parent; the parent itself need not be registered.
     */
    public void inherit(String capabilityId, String parentId) {
        if (!capabilities.containsKey(capabilityId)) {
            throw new IllegalStateException("Capability not registered: " + capabilityId);
        }
        if (parentId == null || parentId.isBlank() || parentId.equals(capabilityId)) {
            throw new IllegalArgumentException("parentId must name a different capability");
        }
        parentLinks.put(capabilityId, parentId);
    }

    public void unregister(String capabilityId) {
        // Removing a capability also drops its own link and every link naming it as parent, so its
        // former children no longer have a parent.
        capabilities.remove(capabilityId);
        parentLinks.remove(capabilityId);
        parentLinks.values().removeIf(parent -> parent.equals(capabilityId));
    }

    public CapabilityInfo get(String capabilityId) {
        return capabilities.get(capabilityId);
    }

    /**
     * True if this exact capability exists or if it is granted by inheritance.
     * Example: a child with parentId "build.material" also grants
     * capability "build.material".
     */
    public boolean has(String capabilityId) {
        if (capabilities.containsKey(capabilityId)) {
            return true;
        }

        // Walks the parent chain of every registered capability, so cost grows with the number of
        // capabilities times chain length; with links a to b and b to a, the walk stops once b is
        // seen again.
        for (CapabilityInfo info : capabilities.values()) {
            Set<String> visited = new LinkedHashSet<>();
            String parent = parentLinks.get(info.capabilityId());
            while (parent != null && visited.add(parent)) {
                if (parent.equals(capabilityId)) {
                    return true;
                }
                parent = parentLinks.get(parent);
            }
        }
        return false;
    }

    /**
     * Resolve an effective capability by walking its parent chain. Child
     * values override the parent's, list fields are combined.
     */
    public CapabilityInfo getEffective(String capabilityId) {
        List<CapabilityInfo> chain = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        String current = capabilityId;

        // Unregistered IDs on the chain add nothing but are still followed, so a registered
        // grandparent behind an unregistered parent is included.
        while (current != null && visited.add(current)) {
            CapabilityInfo info = capabilities.get(current);
            if (info != null) {
                chain.add(info);
            }
            current = parentLinks.get(current);
        }

        // Null when neither the ID nor any of its ancestors is registered.
        if (chain.isEmpty()) {
            return null;
        }

        // Folding starts at the farthest ancestor: for the chain [child, parent, root] it merges
        // root with parent, then that result with child, so nearer entries override farther ones.
        CapabilityInfo merged = chain.get(chain.size() - 1);
        for (int i = chain.size() - 2; i >= 0; i--) {
            merged = merge(merged, chain.get(i));
        }
        return merged;
    }

    public Optional<String> parentOf(String capabilityId) {
        return Optional.ofNullable(parentLinks.get(capabilityId));
    }

    public List<String> inheritanceChain(String capabilityId) {
        List<String> chain = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        // The list starts at the parent and leaves out the capability itself; with links a to b
        // and b to a, the chain for a is [b, a] and stops at the repeat.
        String current = parentLinks.get(capabilityId);

        while (current != null && visited.add(current)) {
            chain.add(current);
            current = parentLinks.get(current);
        }
        return chain;
    }

    public boolean isDerivedFrom(String capabilityId, String ancestorId) {
        // A capability counts as derived from itself only when a cycle brings its own ID back into
        // its chain.
        return inheritanceChain(capabilityId).contains(ancestorId);
    }

    public Set<String> childrenOf(String capabilityId) {
        // Direct children only, collected into an unordered set.
        return parentLinks.entrySet().stream()
                .filter(e -> e.getValue().equals(capabilityId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public List<CapabilityInfo> getAll() {
        return List.copyOf(capabilities.values());
    }

    public List<CapabilityInfo> getByNamespace(String namespace) {
        return capabilities.values().stream()
                .filter(c -> c.namespace().equals(namespace))
                .collect(Collectors.toList());
    }

    /**
     * Matches when the tags contain the lower-cased enum constant name, the same form as the type
     * tags CapabilityDetector adds.
     */
    public List<CapabilityInfo> getByType(CapabilityType type) {
        // Type is derived from tags.
        return capabilities.values().stream()
                .filter(c -> c.tags().contains(type.name().toLowerCase()))
                .collect(Collectors.toList());
    }

    public List<CapabilityInfo> getByProvider(String provider) {
        return capabilities.values().stream()
                .filter(c -> c.provider().equals(provider))
                .collect(Collectors.toList());
    }

    public List<CapabilityInfo> getByTag(String tag) {
        return capabilities.values().stream()
                .filter(c -> c.tags().contains(tag))
                .collect(Collectors.toList());
    }

    public int count() {
        return capabilities.size();
    }

    public void clear() {
        // Clears the links too, so no inherited grant survives.
        capabilities.clear();
        parentLinks.clear();
    }

    private static CapabilityInfo merge(CapabilityInfo base, CapabilityInfo child) {
        // ID, namespace, display name, versions and stability always come from the child;
        // description and provider fall back to the base only when the child's value is null or
        // blank.
        return new CapabilityInfo(
                child.capabilityId(),
                child.namespace(),
                child.displayName(),
                notBlank(child.description()) ? child.description() : base.description(),
                notBlank(child.provider()) ? child.provider() : base.provider(),
                child.apiVersion(),
                child.semanticVersion(),
                child.stability(),
                union(base.requiredPermissions(), child.requiredPermissions()),
                union(base.supportedPlatforms(), child.supportedPlatforms()),
                union(base.minecraftVersions(), child.minecraftVersions()),
                union(base.tags(), child.tags()),
                union(base.dependencies(), child.dependencies()),
                union(base.optionalDependencies(), child.optionalDependencies())
        );
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    private static List<String> union(List<String> base, List<String> addition) {
        // A LinkedHashSet removes duplicates while keeping base entries first, e.g. ["a","b"] with
        // ["b","c"] gives ["a","b","c"], and List.copyOf makes the result immutable.
        Set<String> merged = new LinkedHashSet<>();
        if (base != null) {
            merged.addAll(base);
        }
        if (addition != null) {
            merged.addAll(addition);
        }
        return List.copyOf(merged);
    }
}
