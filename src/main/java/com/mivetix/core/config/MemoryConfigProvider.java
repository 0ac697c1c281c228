/*
 * Stores config documents as strings in one in-memory map whose keys join namespace and name with
 * a colon; every provider operation builds that key through key() and reads or changes the map
 * directly, while list() scans all keys for the namespace prefix.
 */
package com.mivetix.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@link ConfigProvider} that keeps config documents in a {@link ConcurrentHashMap}.
 *
 * <p><b>Thread-safe:</b> all operations go through a {@link ConcurrentHashMap}. */
public class MemoryConfigProvider implements ConfigProvider {

    private final Map<String, String> documents = new ConcurrentHashMap<>();

    @Override
    public String name() {
        return "memory";
    }

    @Override
    public Optional<String> read(String namespace, String name) {
        return Optional.ofNullable(documents.get(key(namespace, name)));
    }

    @Override
    public void write(String namespace, String name, String content) {
        // A null content is stored as an empty string, so exists() reports true and read() returns
        // an empty string, not an empty Optional.
        documents.put(key(namespace, name), content != null ? content : "");
    }

    @Override
    public boolean exists(String namespace, String name) {
        return documents.containsKey(key(namespace, name));
    }

    @Override
    public boolean delete(String namespace, String name) {
        return documents.remove(key(namespace, name)) != null;
    }

    @Override
    public List<String> list(String namespace) {
        // The colon in the prefix makes namespace "ui" match "ui:main" (giving "main") but not
        // "uix:main"; the result order follows map iteration.
        String prefix = namespace + ":";
        List<String> names = new ArrayList<>();
        for (String key : documents.keySet()) {
            if (key.startsWith(prefix)) {
                names.add(key.substring(prefix.length()));
            }
        }
        return names;
    }

    /** Number of stored documents across all namespaces. */
    public int size() {
        return documents.size();
    }

    /** Removes every stored document. */
    public void clear() {
        documents.clear();
    }

    /**
     * This format must stay in step with the prefix built in list().
     */
    private static String key(String namespace, String name) {
        return namespace + ":" + name;
    }
}
