package com.mivetix.api.plugin;

import java.util.Set;

/**
 * Identity of a plugin and the ids of the plugins it depends on ({@code dependencies} may be null).
 */
public record PluginMetadata(String id, String name, String version, Set<String> dependencies) {}
