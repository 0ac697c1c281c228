/*
 * Keeps recording metadata for projects in an in-memory list and supports creating, finding,
 * updating and deleting entries by a generated ID. Entries are immutable records; each update
 * finds the entry with getRecording, builds a changed copy via a with-method, removes the old
 * entry and appends the copy. Updated entries therefore move to the end of the list, which changes
 * the order getRecordingsForProject returns. The record also formats its stored duration as hours,
 * minutes and seconds.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Metadata untuk recording dan gameplay.
 * 
 * Fitur:
 * - Session metadata
 * - Tag dan metadata key-value
 */
public class RecordingMetadata {

    private static final Logger log = LoggerFactory.getLogger(RecordingMetadata.class);

    // --- Properties ----------------------------------------------------------

    private final List<RecordingInfo> recordings = new ArrayList<>();

    // --- Constructor ---------------------------------------------------------

    public RecordingMetadata() {
    }

    // --- Recording Management -------------------------------------------------

    /**
     * Membuat metadata recording baru.
     */
    public RecordingInfo createRecording(String projectId, String title, String gameVersion, String worldName) {
        // Starts with a random UUID string as ID, the current time as recording time, a duration
        // of 0 and empty mutable tag and metadata collections; the duration is set later through
        // updateDuration.
        RecordingInfo info = new RecordingInfo(
                UUID.randomUUID().toString(),
                projectId,
                title,
                gameVersion,
                worldName,
                Instant.now(),
                0, // duration in seconds
                new ArrayList<>(),
                new HashMap<>()
        );
        recordings.add(info);
        log.info("Created recording metadata: {} for project {}", title, projectId);
        return info;
    }

    /**
     * Mengambil recording berdasarkan ID.
     */
    public RecordingInfo getRecording(String recordingId) {
        // Linear scan returning the first match or null; a null ID matches nothing.
        return recordings.stream()
                .filter(r -> r.recordingId().equals(recordingId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Mengambil semua recording untuk project.
     */
    public List<RecordingInfo> getRecordingsForProject(String projectId) {
        // The result cannot be modified, and it is empty when the project has no recordings.
        return recordings.stream()
                .filter(r -> r.projectId().equals(projectId))
                .toList();
    }

    /**
     * Mengupdate durasi recording.
     */
    public void updateDuration(String recordingId, long durationSeconds) {
        RecordingInfo recording = getRecording(recordingId);
        if (recording != null) {
            // remove uses record equality, so it drops the element just found, and the new record
            // is appended at the end; negative durations are not rejected.
            recordings.remove(recording);
            recordings.add(recording.withDuration(durationSeconds));
            log.info("Updated recording {} duration to {}s", recordingId, durationSeconds);
        }
    }

    /**
     * Menambahkan tag ke recording.
     */
    public void addTag(String recordingId, String tag) {
        RecordingInfo recording = getRecording(recordingId);
        if (recording != null) {
            // Copies before adding so the old record's list is left alone; the same tag can be
            // added more than once.
            List<String> tags = new ArrayList<>(recording.tags());
            tags.add(tag);
            recordings.remove(recording);
            recordings.add(recording.withTags(tags));
        }
    }

    /**
     * Menambahkan metadata key-value ke recording.
     */
    public void addMetadata(String recordingId, String key, String value) {
        RecordingInfo recording = getRecording(recordingId);
        if (recording != null) {
            // A repeated key overwrites its previous value, and HashMap also accepts a null key or
            // value.
            Map<String, String> metadata = new HashMap<>(recording.metadata());
            metadata.put(key, value);
            recordings.remove(recording);
            recordings.add(recording.withMetadata(metadata));
        }
    }

    /**
     * Menghapus recording.
     */
    public boolean deleteRecording(String recordingId) {
        // Returns true when at least one entry had the ID; no log line is written.
        return recordings.removeIf(r -> r.recordingId().equals(recordingId));
    }

    // --- Data Classes ---------------------------------------------------------

    /**
     * Informasi recording.
     */
    public record RecordingInfo(
            String recordingId,
            String projectId,
            String title,
            String gameVersion,
            String worldName,
            Instant recordedAt,
            long durationSeconds,
            List<String> tags,
            Map<String, String> metadata
    ) {
        public RecordingInfo withDuration(long newDuration) {
            return new RecordingInfo(recordingId, projectId, title, gameVersion, worldName, recordedAt, newDuration, tags, metadata);
        }

        public RecordingInfo withTags(List<String> newTags) {
            return new RecordingInfo(recordingId, projectId, title, gameVersion, worldName, recordedAt, durationSeconds, newTags, metadata);
        }

        public RecordingInfo withMetadata(Map<String, String> newMetadata) {
            return new RecordingInfo(recordingId, projectId, title, gameVersion, worldName, recordedAt, durationSeconds, tags, newMetadata);
        }

        /**
         * Splits seconds with integer division. Example: 3725 s gives 3725 / 3600 = 1 h, (3725 %
         * 3600) / 60 = 2 min and 3725 % 60 = 5 s, printed "01:02:05". Hours are not capped, so
         * 360000 s prints "100:00:00".
         */
        public String formatDuration() {
            long hours = durationSeconds / 3600;
            long minutes = (durationSeconds % 3600) / 60;
            long seconds = durationSeconds % 60;
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
    }
}
