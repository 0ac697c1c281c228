/*
 * Contract for a namespaced config that can be saved, loaded and reset.
 */
package com.mivetix.api.config;

/**
 * A named, persistent configuration document belonging to a namespace.
 */
public interface Config {

    String namespace();

    void save();

    void load();

    void reset();
}
