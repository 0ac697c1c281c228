package com.mivetix.core.config;

import java.util.function.Consumer;

/**
 * One upgrade step for the configs of a namespace: from {@code fromVersion} to {@code toVersion}.
 */
public record ConfigMigration(String namespace, int fromVersion, int toVersion, Consumer<JsonConfig> migrate) {}
