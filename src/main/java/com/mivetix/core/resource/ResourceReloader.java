package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Hot-reloads individual resources at runtime.
 *
 * <p>The reloader is back-end agnostic: the loading action is supplied by the caller
 * as a {@link ReloadAction}. A per-resource {@code ResourceType} is tracked so reloads
 * can be filtered by type. Every reload is counted and broadcast to listeners as a
 * {@link ReloadEvent}.</p>
 */
public class ResourceReloader {

    /** The caller-supplied action that actually reloads a resource from its source. */
    @FunctionalInterface
    public interface ReloadAction {
        /**
         * Reloads the resource identified by {@code resourceId}.
         *
         * @param resourceId the resource id
         * @return {@code true} if the reload succeeded
         */
        boolean reload(String resourceId);
    }

    /**
     * A reload notification.
     *
     * @param resourceId the reloaded resource id
     * @param type       the resource's type
     * @param success    whether the reload succeeded
     * @param timestamp  the epoch-ms time of the reload
     */
    public record ReloadEvent(String resourceId, ResourceType type, boolean success, long timestamp) {}

    private static final Logger log = LoggerFactory.getLogger(ResourceReloader.class);

    private final ReloadAction action;
    private final Map<String, ResourceType> known = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Consumer<ReloadEvent>> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong reloadCount = new AtomicLong();
    private final AtomicLong failureCount = new AtomicLong();

    /**
     * Constructs a reloader.
     *
     * @param action the caller-supplied reload action
     */
    public ResourceReloader(ReloadAction action) {
        // action may be null; reload then reports failure every time.
        this.action = action;
    }

    /**
     * Registers (or updates) a resource and its type so it can be reloaded by id or
     * filtered by type.
     *
     * @param resourceId   the resource id
     * @param resourceType the resource type (nullable, defaults to {@link ResourceType#OTHER})
     */
    public void register(String resourceId, ResourceType resourceType) {
        if (resourceId == null) {
            return;
        }
        // Registering again overwrites the type.
        known.put(resourceId, resourceType != null ? resourceType : ResourceType.OTHER);
    }

    /**
     * Forgets a resource id.
     *
     * @param resourceId the resource id
     */
    public void unregister(String resourceId) {
        if (resourceId != null) {
            known.remove(resourceId);
        }
    }

    /**
     * Returns the registered type of a resource.
     *
     * @param resourceId the resource id
     * @return the type, or {@code null} if not registered
     */
    public ResourceType typeOf(String resourceId) {
        return known.get(resourceId);
    }

    /**
     * Reloads a single resource via the action and fires a {@link ReloadEvent}.
     *
     * @param resourceId the resource id
     * @return {@code true} if the reload succeeded
     */
    public boolean reload(String resourceId) {
        if (resourceId == null) {
            return false;
        }
        // Unregistered ids can still be reloaded; their events report OTHER, while typeOf returns
        // null for them.
        ResourceType type = known.getOrDefault(resourceId, ResourceType.OTHER);
        boolean success;
        try {
            // With no action every reload fails. Exceptions count as failures; Errors are not
            // caught.
            success = action != null && action.reload(resourceId);
        } catch (Exception e) {
            log.warn("Resource reload threw for '{}': {}", resourceId, e.toString());
            success = false;
        }
        // Counters update before listeners run, so a listener reading them sees this reload
        // included.
        reloadCount.incrementAndGet();
        if (!success) {
            failureCount.incrementAndGet();
        }
        ReloadEvent event = new ReloadEvent(resourceId, type, success, System.currentTimeMillis());
        // Iterates a copy-on-write snapshot: listeners added or removed during dispatch do not
        // affect this pass.
        for (Consumer<ReloadEvent> listener : listeners) {
            try {
                // A failing listener is logged and skipped so the others still run and the result
                // is still returned.
                listener.accept(event);
            } catch (Exception e) {
                log.warn("Reload listener failed for '{}': {}", resourceId, e.toString());
            }
        }
        return success;
    }

    /**
     * Reloads every registered resource of the given type.
     *
     * @param type the resource type
     * @return the number of resources attempted
     */
    public int reloadByType(ResourceType type) {
        int attempted = 0;
        for (Map.Entry<String, ResourceType> entry : known.entrySet()) {
            // Enum identity check; a null type matches nothing because register stores OTHER for
            // null.
            if (entry.getValue() == type) {
                // The result is ignored, so the count is attempts, not successes.
                reload(entry.getKey());
                attempted++;
            }
        }
        return attempted;
    }

    /**
     * Reloads every registered resource.
     *
     * @return the number of resources attempted
     */
    public int reloadAll() {
        int attempted = 0;
        // Iteration over the concurrent map is weakly consistent: ids registered or removed during
        // the pass may or may not be reloaded, and no exception is thrown.
        for (String id : known.keySet()) {
            reload(id);
            attempted++;
        }
        return attempted;
    }

    /**
     * Adds a reload listener.
     *
     * @param listener the listener
     */
    public void addListener(Consumer<ReloadEvent> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a reload listener.
     *
     * @param listener the listener
     */
    public void removeListener(Consumer<ReloadEvent> listener) {
        listeners.remove(listener);
    }

    /** @return the number of registered listeners */
    public int listenerCount() {
        return listeners.size();
    }

    /**
     * Returns an immutable snapshot of the registered resource ids.
     *
     * @return the known ids
     */
    public Set<String> knownIds() {
        // Set.copyOf gives a fixed copy unaffected by later registration.
        return Set.copyOf(known.keySet());
    }

    /** @return the number of registered resources */
    public int knownCount() {
        return known.size();
    }

    /** @return the total number of reloads performed */
    public long reloadCount() {
        return reloadCount.get();
    }

    /** @return the total number of failed reloads */
    public long failureCount() {
        return failureCount.get();
    }

    /** Resets reload/failure counters. */
    public void resetStats() {
        reloadCount.set(0);
        failureCount.set(0);
    }
}
