/*
 * Single factory method that gives callers a config by namespace and name.
 */
package com.mivetix.api.config;

/**
 * Creates (or returns the existing) config for a namespace and name.
 */
public interface ConfigManager {

    Config create(String namespace, String name);
}
