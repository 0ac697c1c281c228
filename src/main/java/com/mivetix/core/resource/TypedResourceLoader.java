package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Optional;

/**
 * Type-specific resource loader.
 * <p>
 * Each implementation knows how to <em>validate</em> and <em>prepare</em> raw bytes
 * for a specific {@link ResourceType}. The generic {@link ResourceService} consults
 * a registered {@code TypedResourceLoader} when loading a descriptor whose type has
 * a specialised loader.
 */
public interface TypedResourceLoader {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    Logger log = LoggerFactory.getLogger(TypedResourceLoader.class);

    /**
     * The resource type handled by this loader.
     *
     * @return the handled type
     */
    ResourceType type();

    /**
     * Validate raw bytes for this resource type and surface an error message if
     * the payload is malformed.
     *
     * @param data raw resource bytes
     * @return {@code null} when valid, otherwise a human-readable error
     */
    String validate(byte[] data);

    /**
     * Optional preprocessing hook (e.g. magic-byte normalisation, decompression).
     * Default implementation is the identity transform.
     *
     * @param data raw resource bytes
     * @return processed bytes (may equal input)
     */
    default byte[] preprocess(byte[] data) {
        // Validation runs on the returned array. Implementations that transform data must return
        // the transformed bytes.
        return data;
    }

    /**
     * Convenience: load + preprocess + validate in one step.
     *
     * @param descriptor the asset descriptor
     * @param loader     the underlying loader producing raw bytes
     * @return processed bytes, or empty when not resolvable / invalid
     */
    default Optional<byte[]> load(AssetDescriptor descriptor, AssetLoader loader) {
        // This path calls the loader directly and bypasses the service's resolver, cache, budget,
        // lifecycle and diagnostics.
        Optional<byte[]> raw = loader.load(descriptor);
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        // Validation is done after preprocessing, the same order ResourceService.load uses.
        byte[] data = preprocess(raw.get());
        String error = validate(data);
        // A non-null message means invalid. It is logged here and the caller only sees empty.
        if (error != null) {
            log.warn("Typed resource validation failed for '{}' ({}): {}",
                    descriptor.id(), type(), error);
            return Optional.empty();
        }
        return Optional.of(data);
    }
}
