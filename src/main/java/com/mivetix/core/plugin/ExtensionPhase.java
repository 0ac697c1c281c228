package com.mivetix.core.plugin;

/**
 * Extension lifecycle phase.
 *
 * <p>Defines the lifecycle phases of an extension in
 * {@link ExtensionManager}, forming an independently testable state machine.
 * {@link #UNLOADED} marks full release of extension resources.
 */
public enum ExtensionPhase {
    /** Registered, but onConstruct not yet completed. */
    DISCOVERED,
    /** Registered (onConstruct completed). */
    LOADED,
    /** Initialized (onPreInit/onInit/onPostInit completed). */
    INITIALIZED,
    /** Started (onEnable completed). */
    STARTED,
    /** Stopped (onDisable called). */
    STOPPED,
    /** Unloaded (resources released). */
    UNLOADED,
    /** Error state; can only move on by reloading or unloading. */
    FAILED;

    /**
     * Returns whether this phase in the lifecycle can transition to the target phase
     * (valid hops).
     *
     * @param target target phase
     * @return whether the transition is valid
     */
    public boolean canTransitionTo(ExtensionPhase target) {
        // There is no default branch, so adding a constant without a case here will not compile.
        return switch (this) {
            // DISCOVERED cannot be unloaded, only completed or failed.
            case DISCOVERED -> target == LOADED || target == FAILED;
            case LOADED -> target == INITIALIZED || target == UNLOADED || target == FAILED;
            case INITIALIZED -> target == STARTED || target == UNLOADED || target == FAILED;
            // STARTED cannot go straight to UNLOADED, which is why unload stops a started
            // extension first.
            case STARTED -> target == STOPPED || target == FAILED;
            case STOPPED -> target == INITIALIZED || target == UNLOADED || target == FAILED;
            case UNLOADED -> target == DISCOVERED || target == LOADED;
            // FAILED can only be reloaded to LOADED or unloaded. It cannot be initialized
            // directly.
            case FAILED -> target == LOADED || target == UNLOADED;
        };
    }

    /**
     * Returns whether this is an active state (providing services).
     *
     * @return active or not
     */
    public boolean isActive() {
        return this == STARTED;
    }

    /**
     * Returns whether this is the terminal UNLOADED state.
     *
     * @return terminal state or not
     */
    public boolean isTerminal() {
        return this == UNLOADED;
    }
}
