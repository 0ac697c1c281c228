/*
 * Loads an asset's bytes in two steps. If the location names a regular file, the file is read
 * whole; otherwise, or if reading it fails, the same location is tried as a classpath resource.
 * Every failure ends in an empty result, with a warning when an I/O or path error occurred.
 */
package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads an asset's bytes from its location: a file when one exists there, else a classpath
 * resource of that name.
 */
public class AssetLoader {

    private static final Logger log = LoggerFactory.getLogger(AssetLoader.class);

    public Optional<byte[]> load(AssetDescriptor descriptor) {
        String location = descriptor.location();
        // A null or blank location returns empty without logging anything.
        if (location == null || location.isBlank()) {
            return Optional.empty();
        }
        try {
            Path file = Path.of(location);
            if (Files.isRegularFile(file)) {
                return Optional.of(Files.readAllBytes(file));
            }
        } catch (IOException | InvalidPathException e) {
            log.warn("Failed to read asset file {}: {}", location, e.toString());
        }
        // Class-loader resource names take no leading slash, so "/textures/a.png" is looked up as
        // "textures/a.png".
        String name = location.startsWith("/") ? location.substring(1) : location;
        try (InputStream in = AssetLoader.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? Optional.empty() : Optional.of(in.readAllBytes());
        } catch (IOException e) {
            log.warn("Failed to read asset resource {}: {}", name, e.toString());
            return Optional.empty();
        }
    }
}
