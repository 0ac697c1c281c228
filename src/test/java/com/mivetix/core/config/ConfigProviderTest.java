/*
 * Runs one shared read/write/exists/delete/list check against the memory, file and cloud config
 * providers. The cloud provider uses an in-memory Transport that can be switched off. That shows
 * what it serves from its own cache while the remote is unreachable.
 */
package com.mivetix.core.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigProviderTest {

    @TempDir
    Path dir;

    private static void readWriteExistsDeleteList(ConfigProvider provider) {
        provider.write("ui", "theme", "{\"a\": 1}");
        // uix shares the ui prefix, so list("ui") must return only exact-namespace entries.
        provider.write("uix", "other", "{}");
        assertEquals(Optional.of("{\"a\": 1}"), provider.read("ui", "theme"));
        assertTrue(provider.exists("ui", "theme"));
        assertEquals(List.of("theme"), provider.list("ui"));
        assertTrue(provider.delete("ui", "theme"));
        // Deleting something already gone returns false rather than throwing.
        assertFalse(provider.delete("ui", "theme"));
        assertFalse(provider.exists("ui", "theme"));
        assertEquals(Optional.empty(), provider.read("ui", "theme"));
    }

    @Test
    void memoryProvider() {
        readWriteExistsDeleteList(new MemoryConfigProvider());
    }

    @Test
    void fileProvider() {
        FileConfigProvider provider = new FileConfigProvider(dir);
        readWriteExistsDeleteList(provider);
        // A namespace with no directory lists as empty.
        assertTrue(provider.list("missing").isEmpty());
    }

    /** A remote store in memory that can be switched off. */
    static final class Transport implements CloudConfigProvider.CloudTransport {
        /**
         * Entries are keyed namespace/name.
         */
        final Map<String, String> remote = new HashMap<>();
        boolean down;

        private void check() {
            // While down is set, every call throws, as if the remote could not be reached.
            if (down) throw new IllegalStateException("offline");
        }

        @Override public Optional<String> download(String namespace, String name) {
            check();
            return Optional.ofNullable(remote.get(namespace + "/" + name));
        }

        @Override public void upload(String namespace, String name, String content) {
            check();
            remote.put(namespace + "/" + name, content);
        }

        @Override public boolean exists(String namespace, String name) {
            check();
            return remote.containsKey(namespace + "/" + name);
        }

        @Override public boolean delete(String namespace, String name) {
            check();
            return remote.remove(namespace + "/" + name) != null;
        }

        @Override public List<String> list(String namespace) {
            check();
            List<String> names = new ArrayList<>();
            remote.keySet().stream().filter(k -> k.startsWith(namespace + "/"))
                    .forEach(k -> names.add(k.substring(namespace.length() + 1)));
            return names;
        }
    }

    @Test
    void cloudProviderFallsBackToItsCache() {
        Transport transport = new Transport();
        CloudConfigProvider provider = new CloudConfigProvider(transport);
        readWriteExistsDeleteList(provider);

        provider.write("ui", "theme", "v1");
        // The remote is changed behind the provider's back, and a read must return the remote's
        // v2, not the v1 it wrote.
        transport.remote.put("ui/theme", "v2");
        assertEquals(Optional.of("v2"), provider.read("ui", "theme"));
        transport.down = true;
        // With the remote down, the read falls back to the v2 the provider last fetched.
        assertEquals(Optional.of("v2"), provider.read("ui", "theme"));
        // A write while offline still succeeds into the cache and can be read back.
        provider.write("ui", "offline", "v3");
        assertEquals(Optional.of("v3"), provider.read("ui", "offline"));
        // Listing and deleting are not answered from the cache while offline: the list comes back
        // empty and the delete returns false.
        assertTrue(provider.list("ui").isEmpty());
        assertFalse(provider.delete("ui", "theme"));
    }
}
