package com.mivetix.core.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A {@link ConfigProvider} that stores each config document as a JSON file on disk, laid out as
 * {@code <baseDir>/<namespace>/<name>.json}. {@link #list(String)} reflects the {@code .json} files present
 * on disk.
 *
 * <p><b>Thread-safety:</b> stateless aside from the construction-time directory; all disk access goes
 * through {@code java.nio.file} which is itself safe per call.
 *
 * <p><b>Disposal:</b> stateless; nothing to dispose. */
public class FileConfigProvider implements ConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(FileConfigProvider.class);

    private static final String EXTENSION = ".json";

    private final Path baseDir;

    /**
     * Creates a file-backed provider rooted at {@code baseDir}, creating the directory if absent.
     *
     * @param baseDir the directory holding namespace subdirectories
     */
    public FileConfigProvider(Path baseDir) {
        this.baseDir = baseDir;
        try {
            // Failure is only logged, so construction always succeeds. Each write creates its
            // namespace directory itself.
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            log.error(e, "Failed to create config provider directory: {}", baseDir);
        }
    }

    @Override
    public String name() {
        return "file";
    }

    /** The root directory this provider reads/writes under. */
    public Path baseDir() {
        return baseDir;
    }

    /** The file path for a namespace/name document (whether or not it exists). */
    public Path fileFor(String namespace, String name) {
        // For namespace "ui" and name "theme" this yields <baseDir>/ui/theme.json.
        return baseDir.resolve(namespace).resolve(name + EXTENSION);
    }

    @Override
    public Optional<String> read(String namespace, String name) {
        Path file = fileFor(namespace, name);
        // A missing file gives an empty result. A read that fails after this check is logged and
        // also returns empty.
        if (!Files.exists(file)) return Optional.empty();
        try {
            return Optional.of(Files.readString(file));
        } catch (IOException e) {
            log.error(e, "Failed to read config file: {}", file);
            return Optional.empty();
        }
    }

    @Override
    public void write(String namespace, String name, String content) {
        Path file = fileFor(namespace, name);
        try {
            Files.createDirectories(file.getParent());
            // Null content writes an empty file. Unlike read, delete and list, a write failure is
            // thrown rather than logged.
            Files.writeString(file, content != null ? content : "");
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write config file: " + file, e);
        }
    }

    @Override
    public boolean exists(String namespace, String name) {
        return Files.exists(fileFor(namespace, name));
    }

    @Override
    public boolean delete(String namespace, String name) {
        try {
            return Files.deleteIfExists(fileFor(namespace, name));
        } catch (IOException e) {
            log.error(e, "Failed to delete config file: {}", fileFor(namespace, name));
            return false;
        }
    }

    @Override
    public List<String> list(String namespace) {
        List<String> names = new ArrayList<>();
        Path dir = baseDir.resolve(namespace);
        // A namespace with no directory lists as empty without opening a stream.
        if (!Files.isDirectory(dir)) return names;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*" + EXTENSION)) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                // Strips the five-character ".json" suffix, so "theme.json" becomes "theme".
                names.add(fileName.substring(0, fileName.length() - EXTENSION.length()));
            }
        } catch (IOException e) {
            // Names collected before the failure are still returned. Order follows the directory
            // stream and is unspecified.
            log.error(e, "Failed to list config namespace: {}", namespace);
        }
        return names;
    }
}
