/*
 * Stores each backup as its own JSON file in one directory, holding id, label, creation time, a
 * process-wide sequence number, a checksum and the state. latest scans every file to find the
 * newest backup for a label. restore hashes the stored state again before handing out any entry.
 */
package com.mivetix.core.crash;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Checkpoints of labelled state, one JSON file each with a SHA-256 checksum of the state, so a
 * backup altered on disk is refused on restore.
 */
public class StateBackupManager {

    public record BackupInfo(String id, String label, long createdAt, long sequence) {}

    private static final Gson GSON = new Gson();
    /**
     * Static, so all instances share it and it restarts at 1 in each run; it only breaks ties
     * between backups made in the same millisecond.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Path dir;

    public StateBackupManager(Path dir) {
        this.dir = dir;
    }

    /** Writes a snapshot of {@code state} under {@code label} and returns its id. */
    public String backup(String label, Map<String, String> state) throws IOException {
        String id = UUID.randomUUID().toString().substring(0, 8);
        // Copied into a LinkedHashMap so the JSON follows the caller's iteration order; the
        // checksum is taken over exactly this text.
        String stateJson = GSON.toJson(new LinkedHashMap<>(state));
        JsonObject root = new JsonObject();
        root.addProperty("id", id);
        root.addProperty("label", label);
        root.addProperty("createdAt", System.currentTimeMillis());
        root.addProperty("sequence", SEQUENCE.incrementAndGet());
        root.addProperty("checksum", checksum(stateJson));
        // Parsed back so the state is embedded as a JSON object, not as a quoted string.
        root.add("state", JsonParser.parseString(stateJson));
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(id + ".json"), GSON.toJson(root), StandardCharsets.UTF_8);
        return id;
    }

    /** The newest backup for the label, if any. */
    public Optional<BackupInfo> latest(String label) throws IOException {
        if (!Files.isDirectory(dir)) return Optional.empty();
        List<Path> files;
        try (Stream<Path> listing = Files.list(dir)) {
            files = listing.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
        }
        List<BackupInfo> matching = new ArrayList<>();
        for (Path file : files) {
            // Any unreadable .json file in the directory makes the whole lookup fail with an
            // IOException.
            JsonObject root = read(file);
            if (root.get("label").getAsString().equals(label)) {
                matching.add(new BackupInfo(root.get("id").getAsString(), label,
                        root.get("createdAt").getAsLong(), root.get("sequence").getAsLong()));
            }
        }
        // Picks the newest by creation time, then by sequence: two backups stamped in the same
        // millisecond with sequences 4 and 5 resolve to 5.
        return matching.stream().max(Comparator.comparingLong(BackupInfo::createdAt)
                .thenComparingLong(BackupInfo::sequence));
    }

    /** Feeds the backup's entries to {@code sink}; false, feeding nothing, when its checksum does not match. */
    public boolean restore(String backupId, BiConsumer<String, String> sink) throws IOException {
        JsonObject root = read(dir.resolve(backupId + ".json"));
        Map<String, String> state = GSON.fromJson(root.get("state"), new TypeToken<LinkedHashMap<String, String>>() {}.getType());
        // The state is written out again in file order and hashed; an edited key or value, or a
        // reordering, changes the digest, and nothing reaches the sink.
        if (!checksum(GSON.toJson(state)).equals(root.get("checksum").getAsString())) {
            return false;
        }
        state.forEach(sink);
        return true;
    }

    /** The file's JSON object; a file that holds none, such as one cut short, fails as an IOException. */
    private static JsonObject read(Path file) throws IOException {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // Reached on malformed text (JsonParseException) or on a top-level value that is not
            // an object (IllegalStateException).
            throw new IOException("Unreadable backup file " + file.getFileName(), e);
        }
    }

    /**
     * Reads a field of a flat JSON object: a quoted string (with \" and \\ escapes) or a bare
     * number; "" when the field is missing.
     */
    public static String extractField(String json, String field) {
        // The key must be followed directly by a colon, and the first occurrence anywhere wins,
        // even one inside a nested object.
        String key = "\"" + field + "\":";
        int at = json.indexOf(key);
        if (at < 0) return "";
        int i = at + key.length();
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        StringBuilder value = new StringBuilder();
        if (i < json.length() && json.charAt(i) == '"') {
            for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
                // A backslash makes the next character literal, so "a\"b" yields a"b, and \n
                // yields n, not a newline.
                if (json.charAt(i) == '\\' && i + 1 < json.length()) i++;
                value.append(json.charAt(i));
            }
        } else {
            while (i < json.length() && "-+.0123456789eE".indexOf(json.charAt(i)) >= 0) value.append(json.charAt(i++));
        }
        // Values that are neither quoted nor numeric, such as true or null, come back as "".
        return value.toString();
    }

    private static String checksum(String text) {
        try {
            // Lowercase hex, 64 characters for SHA-256.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
