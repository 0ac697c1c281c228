package com.mivetix.core.plugin;

import com.mivetix.api.plugin.Plugin;
import com.mivetix.api.plugin.PluginMetadata;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扩展生命周期管理器。
 *
 * <p>负责扩展的注册、初始化、启停、重载与卸载，按依赖拓扑顺序启动与停止，
 * 并支持按 phase 查询。
 *
 * <h2>线程安全</h2>
 * <p>扩展实例保存在 {@link ConcurrentHashMap} 容器中。
 *
 * @see ExtensionPhase
 */
public class ExtensionManager {

    private static final Logger log = LoggerFactory.getLogger(ExtensionManager.class);

    /** Registered extensions by id. */
    private final Map<String, ExtensionEntry> extensions = new ConcurrentHashMap<>();

    /** Dependency resolver owned by this manager. */
    private final PluginDependencyResolver dependencyResolver;

    /**
     * Creates an extension manager with its own dependency resolver.
     */
    public ExtensionManager() {
        // Each manager has its own resolver, so dependency data is never shared between managers.
        this.dependencyResolver = new PluginDependencyResolver();
    }

    // ==================== Registration ====================

    /**
     * Registers an extension and drives the synchronous part of the lifecycle.
     *
     * <p>Running a registered plugin executes {@link Plugin#onConstruct()},
     * advancing phase from DISCOVERED to LOADED.
     *
     * <p>The plugin is also registered in the dependency resolver so topological
     * ordering and dependency checks cover extensions too.
     *
     * @param plugin the extension implementation
     * @throws IllegalArgumentException if the plugin is null, an extension with the
     *                                  same id is already registered, or the id is blank
     */
    public void register(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }

        String id = plugin.id();
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("plugin id must not be blank");
        }

        if (extensions.containsKey(id)) {
            throw new IllegalArgumentException("Extension already registered: " + id);
        }

        // The entry is stored before onConstruct runs, so an extension whose construction throws
        // stays registered in FAILED and can still be queried, reloaded or unloaded.
        ExtensionEntry entry = new ExtensionEntry(plugin, ExtensionPhase.DISCOVERED);
        extensions.put(id, entry);

        // Register dependency information.
        PluginMetadata meta = plugin.metadata();
        // Null metadata or a null dependency set means no dependencies. List.copyOf throws on a
        // null element, so a null dependency id aborts registration after the entry is already
        // stored.
        List<String> deps = meta != null && meta.dependencies() != null
                ? List.copyOf(meta.dependencies())
                : List.of();
        // The resolver learns about the extension even when onConstruct fails afterwards.
        dependencyResolver.registerPlugin(id, deps);

        // Run construction.
        try {
            plugin.onConstruct();
        } catch (Exception e) {
            // A construction failure is logged and swallowed. The caller sees a normal return and
            // must check phaseOf to find out.
            log.error(e, "Extension onConstruct failed: {}", id);
            entry.phase = ExtensionPhase.FAILED;
            return;
        }
        entry.phase = ExtensionPhase.LOADED;

        log.info("Registered extension: {} v{}", plugin.name(), plugin.version());
    }

    // ==================== Lifecycle ====================

    /**
     * Initializes an extension (LOADED → INITIALIZED).
     *
     * @param id extension id
     * @return {@code true} if the extension was initialized
     */
    public boolean initialize(String id) {
        ExtensionEntry entry = extensions.get(id);
        // Only LOADED and STOPPED may move to INITIALIZED. A FAILED extension is refused here, and
        // reload is the way to re-initialize it.
        if (entry == null || !entry.phase().canTransitionTo(ExtensionPhase.INITIALIZED)) {
            return false;
        }

        try {
            // The three hooks run in this order. If one throws, the later hooks are skipped and
            // the earlier ones are not undone.
            entry.plugin().onPreInit();
            entry.plugin().onInit();
            entry.plugin().onPostInit();
        } catch (Exception e) {
            entry.phase = ExtensionPhase.FAILED;
            log.error(e, "Extension initialization failed: {}", id);
            return false;
        }

        entry.phase = ExtensionPhase.INITIALIZED;
        return true;
    }

    /**
     * Starts an extension (INITIALIZED → STARTED).
     *
     * <p>Dependency check: refuses to start if any of the extension's
     * dependencies is not STARTED.
     *
     * @param id extension id
     * @return {@code true} if the extension was started
     */
    public boolean start(String id) {
        ExtensionEntry entry = extensions.get(id);
        // A STOPPED extension has to pass through initialize again before it can start.
        if (entry == null || entry.phase() != ExtensionPhase.INITIALIZED) {
            return false;
        }

        // Circular dependency check.
        if (dependencyResolver.hasCircularDependency(id)) {
            log.warn("Circular dependency detected for extension: {}", id);
            return false;
        }

        // Missing dependency check.
        List<String> missing = dependencyResolver.getUnsatisfiedDependencies(id);
        if (!missing.isEmpty()) {
            log.warn("Extension {} has unsatisfied dependencies: {}", id, missing);
            return false;
        }

        // Ensure dependencies are all STARTED (only refuse if any dep is not started).
        for (String depId : dependenciesOf(id)) {
            ExtensionEntry depEntry = extensions.get(depId);
            if (depEntry == null || depEntry.phase() != ExtensionPhase.STARTED) {
                log.warn("Extension {} requires started dependency: {}", id, depId);
                return false;
            }
        }

        try {
            entry.plugin().onEnable();
        } catch (Exception e) {
            // An enable failure leaves the extension FAILED, not INITIALIZED, so a later startAll
            // will not retry it.
            entry.phase = ExtensionPhase.FAILED;
            log.error(e, "Extension start failed: {}", id);
            return false;
        }

        entry.phase = ExtensionPhase.STARTED;
        log.info("Started extension: {} ({})", entry.plugin().name(), id);
        return true;
    }

    /**
     * Starts all registered extensions in dependency order.
     *
     * @return the number of extensions started
     */
    public int startAll() {
        int started = 0;
        // Dependencies come before dependents here, so each dependency is tried first. A dependent
        // of one that failed is then refused by start.
        for (String id : startOrder()) {
            // Only INITIALIZED extensions are attempted, and the count covers only those started
            // by this call.
            if (phaseOf(id) == ExtensionPhase.INITIALIZED) {
                if (start(id)) {
                    started++;
                }
            }
        }
        return started;
    }

    /**
     * Stops an extension (STARTED → STOPPED).
     *
     * @param id extension id
     * @return {@code true} if the extension was stopped
     */
    public boolean stop(String id) {
        ExtensionEntry entry = extensions.get(id);
        if (entry == null || entry.phase() != ExtensionPhase.STARTED) {
            return false;
        }

        try {
            entry.plugin().onDisable();
        } catch (Exception e) {
            // The phase still becomes STOPPED and the call returns true, so callers cannot tell a
            // failed onDisable from a clean one.
            log.error(e, "Extension stop failed: {}", id);
            // Even if stop failed, continue marking as STOPPED (best effort).
        }

        entry.phase = ExtensionPhase.STOPPED;
        log.info("Stopped extension: {} ({})", entry.plugin().name(), id);
        return true;
    }

    /**
     * Unloads an extension and removes it from this manager (→ UNLOADED),
     * stopping it first if it is started.
     *
     * @param id extension id
     * @return {@code true} if the extension was unloaded
     */
    public boolean unload(String id) {
        ExtensionEntry entry = extensions.get(id);
        if (entry == null) {
            return false;
        }

        // If still started, stop first.
        if (entry.phase() == ExtensionPhase.STARTED) {
            if (!stop(id)) {
                return false;
            }
        }

        // DISCOVERED and UNLOADED cannot move to UNLOADED, so unload returns false for them and
        // leaves them registered.
        if (!entry.phase().canTransitionTo(ExtensionPhase.UNLOADED)) {
            return false;
        }

        try {
            entry.plugin().onShutdown();
        } catch (Exception e) {
            // A shutdown failure is only logged. The extension is removed anyway.
            log.error(e, "Extension shutdown failed: {}", id);
        }

        extensions.remove(id);
        dependencyResolver.unregisterPlugin(id);
        // The phase is set after removal, so only code still holding the entry sees UNLOADED.
        // phaseOf returns null.
        entry.phase = ExtensionPhase.UNLOADED;
        log.info("Unloaded extension: {} ({})", entry.plugin().name(), id);
        return true;
    }

    /**
     * Hot-reloads an extension.
     *
     * <p>Flow: capture state → stop → re-initialize → start → restore state.
     * The extension is restarted only if it was STARTED or FAILED before.
     * If the extension does not implement {@link ReloadAware}, the reload is
     * treated as a cold restart (no state capture), but lifecycle is still
     * guaranteed.
     *
     * @param id extension id
     * @return {@code true} if reload succeeded
     */
    public boolean reload(String id) {
        ExtensionEntry entry = extensions.get(id);
        if (entry == null) {
            return false;
        }

        // Capture state (before reboot).
        Map<String, Object> savedState = Map.of();
        // State is captured before stop so the snapshot reflects the running instance.
        boolean reloadAware = entry.plugin() instanceof ReloadAware;
        if (reloadAware) {
            savedState = ((ReloadAware) entry.plugin()).captureState();
        }

        // The previous phase is read before stop changes it, since it decides whether to restart.
        ExtensionPhase previous = entry.phase();
        boolean wasStarted = previous == ExtensionPhase.STARTED;
        boolean isFailedRetry = previous == ExtensionPhase.FAILED;

        // Stop (if started).
        if (wasStarted) {
            if (!stop(id)) {
                return false;
            }
        }

        // Initialize + start.
        entry.phase = ExtensionPhase.LOADED;
        // The phase is forced to LOADED before this call, so initialize accepts any prior phase,
        // including FAILED. onConstruct is not run again.
        if (!initialize(id)) {
            return false;
        }
        // FAILED extensions also get a start attempt. LOADED, INITIALIZED and STOPPED ones end
        // INITIALIZED. If init or start fails, the saved state is dropped, and it is restored only
        // when non-empty.
        if ((wasStarted || isFailedRetry) && !start(id)) {
            return false;
        }

        // Restore state.
        if (reloadAware && !savedState.isEmpty()) {
            ((ReloadAware) entry.plugin()).restoreState(savedState);
        }

        log.info("Reloaded extension: {}", id);
        return true;
    }

    /**
     * Reloads all registered extensions.
     *
     * @return the number of successfully reloaded extensions
     */
    public int reloadAll() {
        int count = 0;
        // Uses a snapshot of the ids in map order, not dependency order. A reload whose dependency
        // is not STARTED at that moment fails to start.
        for (String id : List.copyOf(extensions.keySet())) {
            if (reload(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stops and unloads all extensions (reverse dependency order: dependents first,
     * independents last).
     */
    public void shutdown() {
        // Stop in reverse start order.
        List<String> order = new ArrayList<>(startOrder());
        // Reversing the start order stops dependents before the extensions they depend on.
        Collections.reverse(order);
        for (String id : order) {
            if (phaseOf(id) == ExtensionPhase.STARTED) {
                stop(id);
            }
        }
        // Unload them all.
        for (String id : List.copyOf(extensions.keySet())) {
            unload(id);
        }
    }

    // ==================== Query ====================

    /**
     * Returns the lifecycle phase of the given extension.
     *
     * @param id extension id
     * @return phase, or {@code null} if not found
     */
    public ExtensionPhase phaseOf(String id) {
        ExtensionEntry entry = extensions.get(id);
        // Null also means the extension was unloaded, because unload removes the entry.
        return entry == null ? null : entry.phase();
    }

    /**
     * Returns whether the given extension is STARTED.
     *
     * @param id extension id
     * @return STARTED or not
     */
    public boolean isStarted(String id) {
        return phaseOf(id) == ExtensionPhase.STARTED;
    }

    /**
     * Gets a registered extension by id.
     *
     * @param id extension id
     * @return the extension, or empty
     */
    public Optional<Plugin> get(String id) {
        ExtensionEntry entry = extensions.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.plugin());
    }

    /**
     * Returns all registered extensions.
     *
     * @return (unmodifiable) list of extensions
     */
    public List<Plugin> getAll() {
        List<Plugin> result = new ArrayList<>();
        extensions.values().forEach(e -> result.add(e.plugin()));
        // Returns a snapshot, so later registrations and unloads do not show up in it.
        return List.copyOf(result);
    }

    /**
     * Returns all registered extension ids.
     *
     * @return (unmodifiable) list of ids
     */
    public List<String> allIds() {
        return List.copyOf(extensions.keySet());
    }

    /**
     * Returns extension ids sorted in dependency order (topological sort).
     * If a circular dependency exists, the remaining ids are appended in
     * registration order as a fallback and a warning is logged.
     *
     * @return ordered list of ids (lower-level nodes start first)
     */
    public List<String> startOrder() {
        // Kahn's algorithm topological sort.
        Map<String, Integer> inDegree = new LinkedHashMap<>();
        // Maps each dependency to its dependents. For example, A depends on B gives inDegree A=1
        // and outEdges B=[A], so the order is B then A.
        Map<String, List<String>> outEdges = new HashMap<>();

        for (String id : extensions.keySet()) {
            inDegree.put(id, 0);
        }
        for (String id : extensions.keySet()) {
            for (String dep : dependenciesOf(id)) {
                // Dependencies that are not registered here add no edge. They do not affect
                // ordering, but start still refuses them.
                if (extensions.containsKey(dep)) {
                    inDegree.merge(id, 1, Integer::sum);
                    outEdges.computeIfAbsent(dep, k -> new ArrayList<>()).add(id);
                }
            }
        }

        Deque<String> queue = new ArrayDeque<>();
        inDegree.forEach((id, deg) -> {
            // Ids seed the queue in the key-set order of the map, which sets the order among
            // independent extensions.
            if (deg == 0) queue.add(id);
        });

        List<String> result = new ArrayList<>();
        while (!queue.isEmpty()) {
            String cur = queue.poll();
            result.add(cur);
            for (String next : outEdges.getOrDefault(cur, List.of())) {
                inDegree.merge(next, -1, Integer::sum);
                if (inDegree.get(next) == 0) {
                    queue.add(next);
                }
            }
        }

        // Ids in a cycle, and anything that depends on one, never reach in-degree zero. They are
        // appended here so the result always lists every registered id.
        if (result.size() < extensions.size()) {
            log.warn("Circular extension dependencies detected; falling back to registration order");
            for (String id : extensions.keySet()) {
                if (!result.contains(id)) result.add(id);
            }
        }
        return result;
    }

    /**
     * Returns which dependencies are missing for the given extension.
     *
     * @param id extension id
     * @return list of missing dependency ids (empty means all satisfied)
     */
    public List<String> getUnsatisfiedDependencies(String id) {
        return dependencyResolver.getUnsatisfiedDependencies(id);
    }

    /**
     * Returns whether the given extension has a circular dependency.
     *
     * @param id extension id
     * @return circular dependency or not
     */
    public boolean hasCircularDependency(String id) {
        return dependencyResolver.hasCircularDependency(id);
    }

    /**
     * Returns the number of registered extensions.
     *
     * @return extension count
     */
    public int extensionCount() {
        return extensions.size();
    }

    /**
     * Returns the number of STARTED extensions.
     *
     * @return the number of STARTED extensions
     */
    public int startedCount() {
        // The stream count is a long, and the cast is safe because a map size is an int.
        return (int) extensions.values().stream()
                .filter(e -> e.phase() == ExtensionPhase.STARTED)
                .count();
    }

    /**
     * Gets the dependency resolver (for external query, e.g., to generate dependency graph).
     *
     * @return resolver
     */
    public PluginDependencyResolver dependencyResolver() {
        return dependencyResolver;
    }

    // ==================== Internal ====================

    private List<String> dependenciesOf(String id) {
        ExtensionEntry entry = extensions.get(id);
        if (entry == null) {
            return List.of();
        }
        PluginMetadata meta = entry.plugin().metadata();
        Set<String> deps = meta == null ? null : meta.dependencies();
        // Returns a copy, so callers iterate over a fixed list even if the metadata set changes.
        return deps == null ? List.of() : List.copyOf(deps);
    }

    /**
     * Extension entry: plugin instance + lifecycle phase (mutable: phase updates
     * with lifecycle).
     */
    public static final class ExtensionEntry {
        private final Plugin plugin;
        /**
         * volatile makes a phase written by one thread visible to readers such as phaseOf and
         * startedCount without locking.
         */
        private volatile ExtensionPhase phase;

        ExtensionEntry(Plugin plugin, ExtensionPhase phase) {
            this.plugin = plugin;
            this.phase = phase;
        }

        public Plugin plugin() {
            return plugin;
        }

        public ExtensionPhase phase() {
            return phase;
        }
    }
}
