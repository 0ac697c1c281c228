/*
 * Contract every plugin implements: identity accessors plus lifecycle hooks, each of which is
 * optional.
 */
package com.mivetix.api.plugin;

/**
 * An extension of the client, driven through its lifecycle by the extension manager. Every hook
 * is a no-op unless overridden, and any hook may throw to report a failure.
 */
public interface Plugin {

    /**
     * Metadata repeats the id, name and version, and nothing here forces them to agree with the
     * separate accessors.
     */
    PluginMetadata metadata();

    String id();

    String name();

    String version();

    default void onConstruct() throws Exception {
    }

    default void onPreInit() throws Exception {
    }

    default void onInit() throws Exception {
    }

    default void onPostInit() throws Exception {
    }

    default void onEnable() throws Exception {
    }

    default void onDisable() throws Exception {
    }

    default void onShutdown() throws Exception {
    }
}
