/*
 * Exercises ResourceService. Assets are written to a temp directory and registered by descriptor,
 * then loaded through type-specific loaders into an LRU cache limited by a MemoryBudget. The tests
 * check the diagnostics counters after a mix of good, corrupt, missing and wrong-type loads, and
 * what happens when the budget is too small or full. They also cover reference counting before
 * unload, reloads after files change, shutdown, and the cache, budget and type-parsing helpers on
 * their own.
 */
package com.mivetix.core.resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourceServiceTest {

    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 1, 2};
    static final byte[] OGG = {'O', 'g', 'g', 'S', 0, 2};
    static final byte[] ZIP = {'P', 'K', 0x03, 0x04, 9};

    @TempDir
    Path dir;

    private ResourceService service;

    /**
     * Writes the bytes under the temp directory and registers a descriptor pointing at that file.
     * Each call creates a fresh file, so loads always read what the test wrote.
     */
    private String asset(String id, String type, byte[] bytes) throws Exception {
        Path file = dir.resolve(id);
        Files.write(file, bytes);
        service.registerDescriptor(new AssetDescriptor(id, "test", type, file.toString()));
        return id;
    }

    /**
     * Each test chooses its own byte budget. The loaders must be registered before anything can
     * load.
     */
    private ResourceService newService(long budgetBytes) {
        service = new ResourceService(new MemoryBudget(budgetBytes), 16, new AssetLoader());
        service.registerDefaultLoaders();
        return service;
    }

    @Test
    void loadingPipeline() throws Exception {
        newService(1024);
        asset("grass.png", "texture", PNG);
        asset("step.ogg", "sound", OGG);
        asset("pack.zip", "data_pack", ZIP);
        // Three bytes that fail the texture loader's check. Loading yields empty, moves the asset
        // to ERROR and counts one corruption.
        asset("broken.png", "texture", new byte[]{1, 2, 3});

        assertArrayEquals(PNG, service.loadTexture("grass.png").orElseThrow());
        assertArrayEquals(OGG, service.loadSound("step.ogg").orElseThrow());
        assertArrayEquals(ZIP, service.loadDataPack("pack.zip").orElseThrow());
        assertTrue(service.load("broken.png").isEmpty());
        assertEquals(ResourceLifecycle.State.ERROR, service.lifecycle().state("broken.png"));

        assertTrue(service.load("grass.png").isPresent());
        assertTrue(service.load("missing").isEmpty());
        // Asking for a texture as a sound fails. The counts below show it was recorded neither as
        // a cache hit nor as a missing asset.
        assertTrue(service.loadSound("grass.png").isEmpty());

        Map<String, Object> diagnostics = service.diagnostics().getSnapshot();
        // Expected counts: one hit from the second grass.png load, one missing id, one corrupt
        // file, and three good loads totalling 10 + 6 + 5 = 21 bytes. The corrupt file's bytes are
        // not included.
        assertEquals(1L, diagnostics.get("cacheHits"));
        assertEquals(1L, diagnostics.get("missingAssets"));
        assertEquals(1L, diagnostics.get("corruptions"));
        assertEquals(3L, diagnostics.get("loadSuccesses"));
        assertEquals((long) PNG.length + OGG.length + ZIP.length, diagnostics.get("bytesLoaded"));
    }

    @Test
    void bytesPastTheBudgetAreReturnedUncached() throws Exception {
        // A 4-byte budget cannot hold the 10-byte texture. The bytes still come back, but nothing
        // is cached, and the attempt counts as a load failure.
        newService(4);
        asset("grass.png", "texture", PNG);
        assertArrayEquals(PNG, service.load("grass.png").orElseThrow());
        assertEquals(0, service.cacheSize());
        assertEquals(1L, service.diagnostics().getSnapshot().get("loadFailures"));
    }

    @Test
    void fullBudgetEvictsTheEldestForANewAsset() throws Exception {
        // The budget fits exactly two textures, 20 bytes. Loading c.png evicts the eldest entry,
        // a.png, rather than failing.
        newService(2L * PNG.length);
        for (String id : List.of("a.png", "b.png", "c.png")) {
            service.load(asset(id, "texture", PNG));
        }
        assertEquals(2, service.cacheSize());
        assertEquals(2L * PNG.length, service.budget().usedBytes());
        assertEquals(0L, service.diagnostics().getSnapshot().get("loadFailures"));
    }

    @Test
    void referenceCountingAndUnload() throws Exception {
        newService(1024);
        asset("grass.png", "texture", PNG);
        // use loads the asset and adds a reference. An unknown id returns false.
        assertTrue(service.use("grass.png"));
        assertTrue(service.use("grass.png"));
        assertFalse(service.use("missing"));
        assertEquals(2, service.lifecycle().refCount("grass.png"));

        // Unload is refused while references remain. It succeeds once both references are
        // released, freeing the budget and leaving the asset UNLOADED.
        service.unload("grass.png");
        assertEquals(1, service.cacheSize());
        service.release("grass.png");
        service.release("grass.png");
        service.unload("grass.png");
        assertEquals(0, service.cacheSize());
        assertEquals(0, service.budget().usedBytes());
        assertEquals(ResourceLifecycle.State.UNLOADED, service.lifecycle().state("grass.png"));
    }

    @Test
    void reloadPicksUpChangedFiles() throws Exception {
        newService(1024);
        asset("grass.png", "texture", PNG);
        asset("step.ogg", "sound", OGG);
        service.load("grass.png");

        byte[] changed = PNG.clone();
        changed[9] = 42;
        Files.write(dir.resolve("grass.png"), changed);
        assertTrue(service.reload("grass.png"));
        assertArrayEquals(changed, service.load("grass.png").orElseThrow());

        // Reloads count 1 (grass.png), then 1 (by type), then 2 (all), for 4 in total. The
        // one-byte step.ogg is the single failure, yet reloadAll still reports 2.
        assertEquals(1, service.reloadByType(ResourceType.SOUND));
        Files.write(dir.resolve("step.ogg"), new byte[]{0});
        assertEquals(2, service.reloadAll());
        assertEquals(4L, service.reloader().reloadCount());
        assertEquals(1L, service.reloader().failureCount());
    }

    @Test
    void statsAndShutdown() throws Exception {
        newService(1024);
        asset("grass.png", "texture", PNG);
        service.load("grass.png");
        Map<String, Object> stats = service.stats();
        assertEquals(1, stats.get("registrySize"));
        assertEquals((long) PNG.length, stats.get("budgetUsedBytes"));
        assertEquals(1L, stats.get("loadedResources"));

        // Shutdown empties the registry and the cache, so a later load finds nothing to load.
        service.shutdown();
        assertEquals(0, service.registrySize());
        assertEquals(0, service.cacheSize());
        assertEquals("shutdown", service.diagnostics().getSnapshot().get("lastSnapshot"));
        assertTrue(service.load("grass.png").isEmpty());
    }

    @Test
    void lruCacheEvictsByCountAndBytes() {
        // At most 2 entries and 10 bytes in total.
        LruCache<String, String> cache = new LruCache<>(2, 10);
        List<String> evicted = new ArrayList<>();
        cache.setEvictionListener((k, v) -> evicted.add(k));
        cache.put("a", "A", 4);
        cache.put("b", "B", 4);
        cache.get("a");
        // Reading a made it recent, so the third entry evicts b, the least recently used.
        cache.put("c", "C", 1);
        assertEquals(List.of("b"), evicted);
        // a(4) + c(1) + d(9) = 14 bytes exceeds 10, so the eldest, a, goes, leaving exactly 10.
        cache.put("d", "D", 9);
        assertEquals(List.of("b", "a"), evicted);
        // A single value larger than the byte limit is refused outright, and nothing is evicted
        // for it.
        assertFalse(cache.put("huge", "H", 11));
        assertEquals(10, cache.usedBytes());
    }

    @Test
    void memoryBudget() {
        MemoryBudget budget = new MemoryBudget(100);
        List<MemoryBudget.BudgetEvent> exceeded = new ArrayList<>();
        budget.setOnExceeded(exceeded::add);
        assertTrue(budget.reserve("a", 60));
        // 60 + 50 would pass the 100-byte total. The reservation is refused and the listener gets
        // an event carrying the 50 requested bytes.
        assertFalse(budget.reserve("b", 50));
        assertEquals(50, exceeded.get(0).requestedBytes());
        // Release frees at most what the named owner holds, so 500 clears a's 60. It returns the
        // bytes still in use, here 0.
        assertEquals(0, budget.release("a", 500));
        assertTrue(budget.reserve("b", 100));
        // a holds nothing now, so b's 100 bytes are untouched.
        assertEquals(100, budget.release("a", 40));
    }

    @Test
    void resourceTypesFromNamesAndPaths() {
        // Names are trimmed, matched without regard to case and with hyphens ignored. An unknown
        // name becomes OTHER.
        assertEquals(ResourceType.DATA_PACK, ResourceType.fromName(" Data-Pack "));
        assertEquals(ResourceType.DATA_PACK, ResourceType.fromName("datapack"));
        assertEquals(ResourceType.OTHER, ResourceType.fromName("nope"));
        // A lang directory wins over the file extension. Extensions are matched without regard to
        // case and after a query string is removed. Backslash separators work the same as slashes.
        assertEquals(ResourceType.LOCALIZATION, ResourceType.fromPath("assets/lang/textures/a.png"));
        assertEquals(ResourceType.TEXTURE, ResourceType.fromPath("a.PNG?v=2"));
        assertEquals(ResourceType.MODEL, ResourceType.fromPath("x/y.json"));
        assertEquals(ResourceType.OTHER, ResourceType.fromPath("pack.d/readme"));
        assertEquals(ResourceType.LOCALIZATION, ResourceType.fromPath("assets\\lang\\en_us.json"));
    }
}
