/*
 * Stores, for each plugin id, an immutable copy of its dependency ids and walks that graph
 * depth-first. Missing ids are those listed but not registered. A plugin counts as circular when
 * its walk meets a plugin already on the current path.
 */
package com.mivetix.core.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows each registered plugin's dependency ids, and answers which are missing and whether a
 * plugin lies on or depends on a dependency cycle.
 */
public class PluginDependencyResolver {

    private final Map<String, List<String>> dependencies = new ConcurrentHashMap<>();

    /** Registers a plugin with its dependency ids, replacing an earlier registration of the id. */
    public void registerPlugin(String id, List<String> deps) {
        // List.copyOf throws on a null list or a null element, and later changes to the caller's
        // list do not reach the stored copy.
        dependencies.put(id, List.copyOf(deps));
    }

    /** Forgets a plugin, so plugins depending on it report it as unsatisfied. */
    public void unregisterPlugin(String id) {
        dependencies.remove(id);
    }

    public boolean hasCircularDependency(String id) {
        return reachesCycle(id, new HashSet<>(), new HashSet<>());
    }

    private boolean reachesCycle(String id, Set<String> path, Set<String> visited) {
        // This check must come before the visited check, because every node on the path is also
        // visited; swapped, A to B to A would return false. A plugin that only depends on a cycle,
        // such as C to A, also returns true.
        if (path.contains(id)) return true;
        List<String> deps = dependencies.get(id);
        // Unregistered ids and nodes already fully explored end the walk here; an explored node
        // that could reach a cycle would already have returned true.
        if (deps == null || !visited.add(id)) return false;
        path.add(id);
        for (String dep : deps) {
            if (reachesCycle(dep, path, visited)) return true;
        }
        path.remove(id);
        return false;
    }

    /** The listed dependencies of the plugin that are not registered. */
    public List<String> getUnsatisfiedDependencies(String id) {
        List<String> missing = new ArrayList<>();
        for (String dep : dependencies.getOrDefault(id, List.of())) {
            if (!dependencies.containsKey(dep)) missing.add(dep);
        }
        return missing;
    }
}
