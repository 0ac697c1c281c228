package com.mivetix.core.resource;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Tracks the lifecycle state and reference count of runtime resources.
 *
 * <p>Each resource id moves through a state machine:
 * {@code DISCOVERED -> LOADING -> LOADED <-> ACTIVE -> UNLOADED} (with {@code ERROR}
 * reachable from {@code LOADING}, {@code LOADED} and {@code ACTIVE}). Reference counting
 * supports safe unloading: a resource is only eligible for unload when its reference
 * count is zero — consumers {@link #acquire} on use and {@link #release} when done.
 * All mutation is thread-safe.</p>
 */
public class ResourceLifecycle {

    /** A resource's position in the lifecycle state machine. */
    public enum State {
        /** Known to the system but not yet loaded. */
        DISCOVERED,
        /** Currently being loaded. */
        LOADING,
        /** Loaded and ready, but not active. */
        LOADED,
        /** Loaded and actively in use. */
        ACTIVE,
        /** Removed from memory. */
        UNLOADED,
        /** Failed to load. */
        ERROR
    }

    /**
     * An immutable lifecycle record.
     *
     * @param id         the resource id
     * @param state      the current lifecycle state
     * @param refCount   the number of active consumers (0 = eligible for unload)
     * @param updatedAt  the epoch-ms time of the last state change
     */
    public record ResourceEntry(String id, State state, int refCount, long updatedAt) {}

    /** The allowed state transitions (unrecognised transitions are rejected). */
    private static final Map<State, Set<State>> ALLOWED_TRANSITIONS = buildTransitions();

    private static Map<State, Set<State>> buildTransitions() {
        Map<State, Set<State>> transitions = new ConcurrentHashMap<>();
        // DISCOVERED may skip loading and go straight to UNLOADED.
        transitions.put(State.DISCOVERED, Set.of(State.LOADING, State.UNLOADED));
        transitions.put(State.LOADING, Set.of(State.LOADED, State.ERROR));
        // LOADED and ACTIVE may go back to LOADING for a reload; UNLOADED and ERROR may return to
        // LOADING or DISCOVERED.
        transitions.put(State.LOADED, Set.of(State.ACTIVE, State.LOADING, State.UNLOADED, State.ERROR));
        transitions.put(State.ACTIVE, Set.of(State.LOADED, State.LOADING, State.UNLOADED, State.ERROR));
        transitions.put(State.UNLOADED, Set.of(State.LOADING, State.DISCOVERED));
        transitions.put(State.ERROR, Set.of(State.LOADING, State.DISCOVERED, State.UNLOADED));
        // Map.copyOf and Set.of make the table immutable, so it can be read without locking.
        return Map.copyOf(transitions);
    }

    private final Map<String, ResourceEntry> entries = new ConcurrentHashMap<>();

    /**
     * Registers a resource as {@link State#DISCOVERED} (no-op if already tracked).
     *
     * @param id the resource id
     * @return {@code true} if the id is valid and now tracked
     */
    public boolean discover(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        // An existing entry is kept as is, so discovering again resets neither state, refCount nor
        // updatedAt.
        entries.compute(id, (k, existing) -> existing != null
                ? existing
                : new ResourceEntry(k, State.DISCOVERED, 0, System.currentTimeMillis()));
        return true;
    }

    /**
     * Transitions a tracked resource to {@link State#LOADING}.
     *
     * @param id the resource id
     * @return {@code true} if the transition was applied
     */
    public boolean beginLoad(String id) {
        return transition(id, State.LOADING);
    }

    /**
     * Transitions a resource to {@link State#LOADED} on a successful load.
     *
     * @param id the resource id
     * @return {@code true} if the transition was applied
     */
    public boolean completeLoad(String id) {
        return transition(id, State.LOADED);
    }

    /**
     * Transitions a resource to {@link State#ACTIVE}.
     *
     * @param id the resource id
     * @return {@code true} if the transition was applied
     */
    public boolean activate(String id) {
        return transition(id, State.ACTIVE);
    }

    /**
     * Transitions a resource to {@link State#ERROR} on a failed load.
     *
     * @param id the resource id
     * @return {@code true} if the transition was applied
     */
    public boolean failLoad(String id) {
        return transition(id, State.ERROR);
    }

    /**
     * Increments a loaded resource's reference count.
     *
     * @param id the resource id
     * @return the new reference count, or -1 if the resource is not loaded
     */
    public int acquire(String id) {
        ResourceEntry[] result = new ResourceEntry[1];
        // computeIfPresent runs the update atomically per id and never adds one; the array carries
        // the result out of the lambda.
        entries.computeIfPresent(id, (k, current) -> {
            if (current.state() != State.LOADED && current.state() != State.ACTIVE) {
                result[0] = current;
                return current;
            }
            // Only the first acquire changes state: LOADED 0 becomes ACTIVE 1, then ACTIVE 2.
            // Other states are returned unchanged.
            State next = current.state() == State.LOADED ? State.ACTIVE : current.state();
            ResourceEntry updated = new ResourceEntry(k, next, current.refCount() + 1, System.currentTimeMillis());
            result[0] = updated;
            return updated;
        });
        ResourceEntry entry = result[0];
        // A refused acquire leaves the unchanged entry in result, so the state is checked again
        // here; an untracked id leaves it null.
        return entry != null && (entry.state() == State.LOADED || entry.state() == State.ACTIVE)
                ? entry.refCount() : -1;
    }

    /**
     * Decrements a resource's reference count (floored at 0).
     *
     * @param id the resource id
     * @return the new reference count, or -1 if the resource is not tracked
     */
    public int release(String id) {
        ResourceEntry[] result = new ResourceEntry[1];
        entries.computeIfPresent(id, (k, current) -> {
            // Applies in any state. Example: ACTIVE 1 becomes LOADED 0; a release at 0 stays at 0
            // but still refreshes updatedAt.
            int nextRefs = Math.max(0, current.refCount() - 1);
            State next = (nextRefs == 0 && current.state() == State.ACTIVE) ? State.LOADED : current.state();
            ResourceEntry updated = new ResourceEntry(k, next, nextRefs, System.currentTimeMillis());
            result[0] = updated;
            return updated;
        });
        ResourceEntry entry = result[0];
        return entry != null ? entry.refCount() : -1;
    }

    /**
     * Attempts to move a resource to {@link State#UNLOADED}. Refuses while consumers
     * still hold references (refCount &gt; 0).
     *
     * @param id the resource id
     * @return {@code true} if the resource was unloaded
     */
    public boolean unload(String id) {
        ResourceEntry entry = entries.get(id);
        if (entry == null) {
            return false;
        }
        if (entry.refCount() > 0) {
            return false;
        }
        // transition checks the count again atomically, in case an acquire lands meanwhile. Only
        // DISCOVERED, LOADED, ACTIVE and ERROR allow UNLOADED, so a resource still LOADING is
        // refused.
        return transition(id, State.UNLOADED);
    }

    /**
     * Returns a resource's current state.
     *
     * @param id the resource id
     * @return the state, or {@code null} if untracked
     */
    public State state(String id) {
        ResourceEntry entry = entries.get(id);
        return entry != null ? entry.state() : null;
    }

    /**
     * Returns a resource's reference count.
     *
     * @param id the resource id
     * @return the count (0 if untracked)
     */
    public int refCount(String id) {
        ResourceEntry entry = entries.get(id);
        return entry != null ? entry.refCount() : 0;
    }

    /**
     * Returns whether a resource is currently LOADED or ACTIVE.
     *
     * @param id the resource id
     * @return {@code true} if in memory
     */
    public boolean isLoaded(String id) {
        State state = state(id);
        return state == State.LOADED || state == State.ACTIVE;
    }

    /**
     * Returns whether a resource is tracked at all.
     *
     * @param id the resource id
     * @return {@code true} if registered
     */
    public boolean isRegistered(String id) {
        return entries.containsKey(id);
    }

    /**
     * Returns the ids currently in the ACTIVE state.
     *
     * @return the active ids
     */
    public Set<String> activeIds() {
        // The stream reads the live map, so concurrent changes may or may not be reflected.
        return entries.values().stream()
                .filter(e -> e.state() == State.ACTIVE)
                .map(ResourceEntry::id)
                .collect(Collectors.toUnmodifiableSet());
    }

    /** @return the number of tracked resources */
    public int size() {
        return entries.size();
    }

    /**
     * Forgets a resource entirely.
     *
     * @param id the resource id
     * @return {@code true} if it was removed
     */
    public boolean remove(String id) {
        return entries.remove(id) != null;
    }

    /** Forgets every tracked resource. */
    public void clear() {
        entries.clear();
    }

    /**
     * Returns an immutable snapshot of all lifecycle records.
     *
     * @return the snapshot map
     */
    public Map<String, ResourceEntry> snapshot() {
        // Map.copyOf gives a fixed copy that later changes do not affect.
        return Map.copyOf(entries);
    }

    /**
     * Applies a state transition, enforcing the allowed-transition table. An untracked
     * resource is only registered when the target is DISCOVERED.
     */
    private boolean transition(String id, State target) {
        if (id == null || id.isBlank()) {
            return false;
        }
        boolean[] applied = new boolean[1];
        entries.compute(id, (k, existing) -> {
            // An untracked id gets an entry only for target DISCOVERED; returning null from
            // compute leaves it untracked.
            ResourceEntry current = existing != null ? existing
                    : (target == State.DISCOVERED ? new ResourceEntry(k, State.DISCOVERED, 0, System.currentTimeMillis()) : null);
            if (current == null) {
                return null;
            }
            Set<State> allowed = ALLOWED_TRANSITIONS.get(current.state());
            // A repeated LOADING returns false so a second caller of beginLoad learns a load is
            // already running. Accepted self-transitions keep the old updatedAt.
            // A referenced resource is never unloaded.
            if (target == State.UNLOADED && current.refCount() > 0) {
                return current;
            }
            if (current.state() == target) {
                // A self-transition is accepted, except a repeated LOADING.
                applied[0] = target != State.LOADING;
                return current;
            }
            if (allowed != null && allowed.contains(target)) {
                applied[0] = true;
                // refCount carries over, so an ACTIVE resource sent back to LOADING keeps its
                // references, and acquire refuses it until it is LOADED again.
                return new ResourceEntry(k, target, current.refCount(), System.currentTimeMillis());
            }
            return current;
        });
        // Stays false for untracked ids, refused transitions and a repeated LOADING.
        return applied[0];
    }
}
