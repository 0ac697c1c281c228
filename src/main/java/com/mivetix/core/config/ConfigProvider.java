package com.mivetix.core.config;

import java.util.List;
import java.util.Optional;

/**
 * Storage abstraction behind the config system. A provider reads, writes and
 * lists raw config payloads keyed by namespace + name.
 */
public interface ConfigProvider {

    /** Human-readable provider name (e.g. "cloud"). */
    String name();

    /** Reads the raw config payload for a namespace+name. */
    Optional<String> read(String namespace, String name);

    /** Persists the raw config payload for a namespace+name (create or overwrite). */
    void write(String namespace, String name, String content);

    /** @return true when a config with this namespace+name exists. */
    boolean exists(String namespace, String name);

    /** Removes a stored config. */
    boolean delete(String namespace, String name);

    /** Lists the config names stored under a namespace. */
    List<String> list(String namespace);
}
