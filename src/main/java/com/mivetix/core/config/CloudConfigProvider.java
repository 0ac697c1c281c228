package com.mivetix.core.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cloud backed {@link ConfigProvider}. The remote work is delegated to a
 * pluggable {@link CloudTransport}.
 *
 * <p>Reads go to the transport first: a successful transport read updates the
 * local cache, and the cache is used as a fallback when the transport fails or
 * has nothing for the key.
 */
public class CloudConfigProvider implements ConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(CloudConfigProvider.class);

    private final CloudTransport transport;
    /**
     * Holds the last value read or written per "namespace:name" key. Entries stay until delete or
     * clearCache, even after later failed reads.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>(); // "ns:name" -> json

    public CloudConfigProvider(CloudTransport transport) {
        this.transport = transport;
    }

    @Override public String name() {
        return "cloud";
    }

    @Override
    public Optional<String> read(String namespace, String name) {
        try {
            // The transport is always asked first. An empty remote result falls through to the
            // cache rather than being returned.
            Optional<String> remote = transport.download(namespace, name);
            if (remote.isPresent()) {
                cache.put(key(namespace, name), remote.get());
                return remote;
            }
        } catch (Exception e) {
            log.warn("Cloud config read failed for {}:{} - falling back to cache ({})",
                     namespace, name, e.toString());
        }
        // Reached when the transport throws or has nothing. A key never read or written here
        // yields Optional.empty().
        return Optional.ofNullable(cache.get(key(namespace, name)));
    }

    @Override
    public void write(String namespace, String name, String content) {
        // Null content is stored and uploaded as an empty string. This also matters because
        // ConcurrentHashMap rejects null values.
        String value = content != null ? content : "";
        // The cache is written before the upload, so the value stays readable locally when the
        // upload throws.
        cache.put(key(namespace, name), value);
        try {
            transport.upload(namespace, name, value);
        } catch (Exception e) {
            log.warn("Cloud config upload failed for {}:{} - kept in local cache ({})",
                     namespace, name, e.toString());
        }
    }

    @Override
    public boolean exists(String namespace, String name) {
        // A cached entry answers true without asking the transport. A transport exception reports
        // false.
        if (cache.containsKey(key(namespace, name))) return true;
        try {
            return transport.exists(namespace, name);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean delete(String namespace, String name) {
        // The local entry is dropped even when the remote delete throws or returns false.
        cache.remove(key(namespace, name));
        try {
            return transport.delete(namespace, name);
        } catch (Exception e) {
            log.warn("Cloud config delete failed for {}:{} ({})", namespace, name, e.toString());
            return false;
        }
    }

    @Override
    public List<String> list(String namespace) {
        try {
            // Names come only from the transport, so entries held only in the cache are not
            // listed. A failure gives an empty list.
            return transport.list(namespace);
        } catch (Exception e) {
            log.warn("Cloud config list failed for {} ({})", namespace, e.toString());
            return List.of();
        }
    }

    public int cacheSize() {
        return cache.size();
    }

    public void clearCache() {
        cache.clear();
    }

    private static String key(String namespace, String name) {
        return namespace + ":" + name;
    }

    /**
     * Transport abstraction for the cloud configuration service.
     */
    public interface CloudTransport {

        /** Downloads the raw JSON for a config, empty when absent remotely. */
        Optional<String> download(String namespace, String name);

        /** Uploads (creates or overwrites) the raw JSON for a config. */
        void upload(String namespace, String name, String content);

        /** Existence probe. */
        boolean exists(String namespace, String name);

        /** Deletes the remote config. */
        boolean delete(String namespace, String name);

        /** Lists the config names stored under a namespace. */
        List<String> list(String namespace);
    }
}
