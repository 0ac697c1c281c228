package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Cohesive resource service.
 * <p>
 * Composes the registry, loader, LRU cache, memory budget, typed loaders,
 * lifecycle manager, hot reloader and diagnostics into a single orchestration
 * point for loading and managing assets.
 *
 * <p><b>Loading pipeline:</b>
 * <pre>
 *   load(id)
 *     1. cache hit?  -> return cached bytes
 *     2. resolve descriptor -> load raw bytes (data resolver)
 *     3. typed loader preprocess + validate (if registered for the type)
 *     4. lifecycle transition LOADED
 *     5. LRU cache insertion (eviction releases budget)
 *     6. budget reservation (may fail -> bytes still returned, not cached)
 *     7. diagnostics record + result
 * </pre>
 *
 * <p>Bounded capacity is enforced by the LRU cache and the memory budget.
 */
public class ResourceService {

    private static final Logger log = LoggerFactory.getLogger(ResourceService.class);

    /** Default maximum number of cached entries. */
    public static final int DEFAULT_MAX_CACHE_ENTRIES = 512;

    /** Default memory budget: 256 MiB. */
    public static final long DEFAULT_MEMORY_BUDGET_BYTES = 256L * 1024L * 1024L;

    private final AssetRegistry registry;
    private final AssetLoader loader;
    private final LruCache<String, byte[]> cache;
    private final MemoryBudget budget;
    private final ResourceLifecycle lifecycle;
    private final ResourceReloader reloader;
    private final AssetDiagnostics diagnostics;
    private final Map<ResourceType, TypedResourceLoader> typedLoaders = new ConcurrentHashMap<>();

    /** Resolves raw bytes for a descriptor; defaults to the asset loader. */
    private volatile Function<AssetDescriptor, Optional<byte[]>> dataResolver;

    /** Construct with default limits and a default asset loader. */
    public ResourceService() {
        this(new MemoryBudget(DEFAULT_MEMORY_BUDGET_BYTES), DEFAULT_MAX_CACHE_ENTRIES, new AssetLoader());
    }

    /**
     * Construct with explicit collaborators.
     *
     * @param budget the memory budget
     * @param maxCacheEntries maximum cache entries
     * @param loader the low-level asset loader
     */
    public ResourceService(MemoryBudget budget, int maxCacheEntries, AssetLoader loader) {
        // Null collaborators fall back to the defaults (256 MiB budget, fresh loader), so the
        // fields are never null.
        this.budget = budget != null ? budget : new MemoryBudget(DEFAULT_MEMORY_BUDGET_BYTES);
        this.loader = loader != null ? loader : new AssetLoader();
        this.registry = new AssetRegistry();
        // Capacity is clamped to at least 1, so 0 or a negative count still gives a one-entry
        // cache. The byte limit of the cache equals the budget size.
        this.cache = new LruCache<>(Math.max(1, maxCacheEntries), this.budget.budgetBytes());
        this.lifecycle = new ResourceLifecycle();
        // The reloader calls back into performReload, which reuses the full load pipeline.
        this.reloader = new ResourceReloader(this::performReload);
        this.diagnostics = new AssetDiagnostics();
        // This reads the field, not the parameter, so a null loader argument still resolves
        // through the substituted default.
        this.dataResolver = descriptor -> this.loader.load(descriptor);

        // Keep the budget in sync with cache evictions.
        this.cache.setEvictionListener((id, data) ->
                this.budget.release(id, data != null ? data.length : 0L));
    }

    // ------------------------------------------------------------------
    // Registration
    // ------------------------------------------------------------------

    /** Register a typed loader (also wires it for its handled resource type). */
    public void registerTypedLoader(TypedResourceLoader typedLoader) {
        if (typedLoader != null) {
            // Only one loader is kept per type. Registering another for the same type replaces the
            // earlier one.
            typedLoaders.put(typedLoader.type(), typedLoader);
        }
    }

    /** Register the default typed loaders (texture/sound/datapack). */
    public void registerDefaultLoaders() {
        registerTypedLoader(new TextureResourceLoader());
        registerTypedLoader(new SoundResourceLoader());
        registerTypedLoader(new DataPackResourceLoader());
    }

    /** Register a static asset descriptor and track its lifecycle/reload metadata. */
    public void registerDescriptor(AssetDescriptor descriptor) {
        // Null or blank-id descriptors are ignored without logging, and nothing is registered.
        if (descriptor == null || descriptor.id().isBlank()) {
            return;
        }
        registry.register(descriptor.namespace(), descriptor);
        lifecycle.discover(descriptor.id());
        // An unrecognised type string is tracked for reload as OTHER.
        reloader.register(descriptor.id(), ResourceType.fromName(descriptor.type()));
    }

    /** Install a custom data resolver (e.g. pack/URI backed loading). */
    public void setDataResolver(Function<AssetDescriptor, Optional<byte[]>> resolver) {
        // Passing null restores the default loader-backed resolver instead of leaving the field
        // null.
        this.dataResolver = resolver != null ? resolver : descriptor -> loader.load(descriptor);
    }

    /** Get the typed loader for a resource type (may be null). */
    public TypedResourceLoader typedLoader(ResourceType type) {
        return typedLoaders.get(type);
    }

    // ------------------------------------------------------------------
    // Loading — the unified pipeline
    // ------------------------------------------------------------------

    /**
     * Load an asset's bytes by id, applying caching, validation and budgeting.
     *
     * @param assetId the asset id
     * @return the loaded bytes, or empty
     */
    public Optional<byte[]> load(String assetId) {
        // Null or blank ids return empty without touching lifecycle or diagnostics.
        if (assetId == null || assetId.isBlank()) {
            return Optional.empty();
        }

        // 1. Cache hit.
        byte[] cached = cache.get(assetId);
        if (cached != null) {
            diagnostics.recordCacheHit(assetId);
            return Optional.of(cached);
        }

        // 2. Resolve descriptor and raw data.
        Optional<AssetDescriptor> descriptor = registry.get(assetId);
        if (descriptor.isEmpty()) {
            diagnostics.recordMissingAsset(assetId);
            return Optional.empty();
        }
        AssetDescriptor desc = descriptor.get();
        // Lifecycle enters loading only for registered ids. Unknown ids are recorded as missing
        // and never tracked.
        lifecycle.beginLoad(assetId);

        Optional<byte[]> raw = resolve(desc);
        if (raw.isEmpty()) {
            lifecycle.failLoad(assetId);
            diagnostics.recordMissingAsset(assetId);
            log.warn("Resource data unavailable: {} ({})", assetId, desc.location());
            return Optional.empty();
        }
        byte[] data = raw.get();

        // 3. Typed loader preprocess + validate.
        TypedResourceLoader typedLoader = typedLoaders.get(ResourceType.fromName(desc.type()));
        if (typedLoader != null) {
            // Validation sees the preprocessed bytes, and those are also the bytes budgeted,
            // cached and returned.
            data = typedLoader.preprocess(data);
            String error = typedLoader.validate(data);
            if (error != null) {
                lifecycle.failLoad(assetId);
                diagnostics.recordCorruption(assetId);
                log.warn("Resource validation failed for '{}': {}", assetId, error);
                return Optional.empty();
            }
        }
        // The asset is marked loaded before budgeting. A later budget or cache refusal does not
        // undo this, so the asset can be loaded yet uncached.
        lifecycle.completeLoad(assetId);

        // 4. Cache insertion. It evicts least-recently-used entries first, and their budget is
        // released, so a full budget makes room for the new asset.
        if (!cache.put(assetId, data, data.length)) {
            diagnostics.recordLoadFailure(assetId);
            return Optional.of(data);
        }

        // 5. Budget reservation.
        if (!budget.reserve(assetId, data.length)) {
            cache.remove(assetId);
            diagnostics.recordLoadFailure(assetId);
            log.warn("Memory budget exceeded while loading '{}' ({} bytes) - not cached",
                    assetId, data.length);
            return Optional.of(data);
        }

        // 6. Diagnostics + result.
        diagnostics.recordCacheMiss(assetId);
        diagnostics.recordLoadSuccess(assetId);
        diagnostics.recordBytesLoaded(data.length);
        return Optional.of(data);
    }

    /** Load with an explicit type guard (returns empty if types mismatch). */
    public Optional<byte[]> loadOfType(String assetId, ResourceType expected) {
        // The type is checked before load(), so an unregistered id or a mismatch returns empty
        // without recording a missing asset.
        Optional<AssetDescriptor> descriptor = registry.get(assetId);
        if (descriptor.isEmpty()) {
            return Optional.empty();
        }
        ResourceType actual = ResourceType.fromName(descriptor.get().type());
        if (actual != expected) {
            log.warn("Resource '{}' is {} but {} was required", assetId, actual, expected);
            return Optional.empty();
        }
        return load(assetId);
    }

    /** Convenience typed load: texture. */
    public Optional<byte[]> loadTexture(String assetId) {
        return loadOfType(assetId, ResourceType.TEXTURE);
    }

    /** Convenience typed load: sound. */
    public Optional<byte[]> loadSound(String assetId) {
        return loadOfType(assetId, ResourceType.SOUND);
    }

    /** Convenience typed load: data pack. */
    public Optional<byte[]> loadDataPack(String assetId) {
        return loadOfType(assetId, ResourceType.DATA_PACK);
    }

    // ------------------------------------------------------------------
    // Lifecycle / memory management
    // ------------------------------------------------------------------

    /** Acquire a reference, loading the asset if needed. Returns false if unavailable. */
    public boolean use(String assetId) {
        // An asset that is not loaded is loaded first. The reference is taken only if that yields
        // bytes and acquire returns a non-negative count.
        if (!lifecycle.isLoaded(assetId) && load(assetId).isEmpty()) {
            return false;
        }
        return lifecycle.acquire(assetId) >= 0;
    }

    /** Release a reference. */
    public void release(String assetId) {
        lifecycle.release(assetId);
    }

    /**
     * Unload an asset: drop it from cache, release budget, transition UNLOADED,
     * and record an unload in diagnostics.
     */
    public void unload(String assetId) {
        // Unloading is refused while any reference is held. Callers must release() every use()
        // first.
        if (lifecycle.refCount(assetId) > 0) {
            log.warn("Cannot unload '{}' - still in use ({} references)",
                    assetId, lifecycle.refCount(assetId));
            return;
        }
        // Budget is released only for bytes actually removed from the cache. An uncached asset
        // releases nothing.
        byte[] data = cache.remove(assetId);
        if (data != null) {
            budget.release(assetId, data.length);
        }
        lifecycle.unload(assetId);
        diagnostics.recordUnload(assetId);
    }

    // ------------------------------------------------------------------
    // Hot reload
    // ------------------------------------------------------------------

    /** Hot-reload a single asset (cache invalidation + re-validation). */
    public boolean reload(String assetId) {
        return reloader.reload(assetId);
    }

    /** Hot-reload every asset of a given resource type. */
    public int reloadByType(ResourceType type) {
        return reloader.reloadByType(type);
    }

    /** Hot-reload every tracked asset. */
    public int reloadAll() {
        return reloader.reloadAll();
    }

    /** Internal reload callback: drop from cache, then force a fresh load. */
    private boolean performReload(String assetId) {
        // The cached copy must be dropped first. Otherwise load() would hit the cache and return
        // the stale bytes without re-resolving.
        byte[] stale = cache.remove(assetId);
        if (stale != null) {
            budget.release(assetId, stale.length);
        }
        // The reload is recorded whether or not the fresh load succeeded.
        boolean success = load(assetId).isPresent();
        diagnostics.recordReload(assetId);
        return success;
    }

    // ------------------------------------------------------------------
    // Accessors / stats
    // ------------------------------------------------------------------

    private Optional<byte[]> resolve(AssetDescriptor descriptor) {
        // Any exception from the resolver is logged and turned into empty, which load() treats
        // like missing data.
        try {
            return dataResolver.apply(descriptor);
        } catch (Exception e) {
            log.error("Data resolution failed for '{}' ({})", descriptor.id(), descriptor.location());
            return Optional.empty();
        }
    }

    public AssetRegistry registry() {
        return registry;
    }

    public AssetLoader loader() {
        return loader;
    }

    public LruCache<String, byte[]> cache() {
        return cache;
    }

    public MemoryBudget budget() {
        return budget;
    }

    public ResourceLifecycle lifecycle() {
        return lifecycle;
    }

    public ResourceReloader reloader() {
        return reloader;
    }

    public AssetDiagnostics diagnostics() {
        return diagnostics;
    }

    public int cacheSize() {
        return cache.size();
    }

    public int registrySize() {
        return registry.size();
    }

    /** Aggregated service statistics. */
    public Map<String, Object> stats() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("registrySize", registry.size());
        stats.put("cacheSize", cache.size());
        stats.put("cacheUsedBytes", cache.usedBytes());
        stats.put("budgetUsedBytes", budget.usedBytes());
        stats.put("budgetRemainingBytes", budget.remainingBytes());
        // LOADED and ACTIVE both count as loaded resources here.
        stats.put("loadedResources", lifecycle.snapshot().values().stream()
                .filter(e -> e.state() == ResourceLifecycle.State.LOADED
                        || e.state() == ResourceLifecycle.State.ACTIVE)
                .count());
        stats.put("reloadCount", reloader.reloadCount());
        stats.put("reloadFailures", reloader.failureCount());
        stats.put("diagnostics", diagnostics.getSnapshot());
        return stats;
    }

    /** Shut down the service: clear cache, reset budget, clear registry and lifecycle. */
    public void shutdown() {
        // Typed loaders, the data resolver and reloader registrations are not cleared here.
        cache.clear();
        budget.reset();
        registry.clear();
        lifecycle.clear();
        diagnostics.recordSnapshot("shutdown");
        log.info("ResourceService shut down");
    }
}
