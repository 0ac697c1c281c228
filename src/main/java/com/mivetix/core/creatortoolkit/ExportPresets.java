/*
 * Holds named export settings in a concurrent map that the constructor seeds with five built-in
 * entries, and lets callers fetch, add, replace and remove them by key. Each setting is an
 * immutable record with format, frame size, frame rate, video and audio bitrates, a destination
 * URI and an auto-export flag. The record also derives a resolution label and a size estimate for
 * a given duration from its bitrates. Map keys are separate from the display name stored inside
 * each record.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Preset ekspor untuk berbagai platform.
 * 
 * Fitur:
 * - Preset untuk YouTube, Twitch, Discord dan lokal
 * - Konfigurasi resolusi dan bitrate
 * - Format output
 */
public class ExportPresets {

    private static final Logger log = LoggerFactory.getLogger(ExportPresets.class);

    // --- Properties ----------------------------------------------------------

    private final Map<String, ExportPreset> presets = new ConcurrentHashMap<>();

    // --- Constructor ---------------------------------------------------------

    public ExportPresets() {
        // Built-ins are registered before any caller can add presets, so a later createPreset with
        // the same key replaces a built-in one.
        registerDefaultPresets();
    }

    // --- Default Presets -----------------------------------------------------

    private void registerDefaultPresets() {
        // YouTube 1080p
        presets.put("youtube_1080p", new ExportPreset(
                "YouTube 1080p",
                "mp4",
                1920, 1080,
                60, // fps
                8000, // bitrate kbps
                192, // audio bitrate kbps
                "https://youtube.com/upload",
                true // auto-export
        ));

        // YouTube 720p
        presets.put("youtube_720p", new ExportPreset(
                "YouTube 720p",
                "mp4",
                1280, 720,
                60,
                5000,
                160,
                "https://youtube.com/upload",
                true
        ));

        // Twitch 1080p
        presets.put("twitch_1080p", new ExportPreset(
                "Twitch 1080p",
                "mp4",
                1920, 1080,
                60,
                6000,
                160,
                "https://twitch.tv/upload",
                true
        ));

        // Local High Quality
        presets.put("local_high", new ExportPreset(
                "Local High Quality",
                "mp4",
                3840, 2160,
                60,
                20000,
                320,
                "file://exports/",
                true
        ));

        // Discord Share
        presets.put("discord", new ExportPreset(
                "Discord Share",
                "mp4",
                1280, 720,
                30,
                8000,
                128,
                "file://exports/discord/",
                false
        ));
    }

    // --- Preset Management ---------------------------------------------------

    /**
     * Mengambil preset berdasarkan nama.
     */
    public ExportPreset getPreset(String name) {
        // Returns null for an unknown name.
        return presets.get(name);
    }

    /**
     * Membuat preset baru.
     */
    public void createPreset(String name, ExportPreset preset) {
        // put overwrites silently; the log line says "Created" even when an existing key was
        // replaced.
        presets.put(name, preset);
        log.info("Created export preset: {}", name);
    }

    /**
     * Menghapus preset.
     */
    public boolean deletePreset(String name) {
        // remove returns the previous value, so a non-null result means the key existed; only then
        // is a log line written.
        boolean removed = presets.remove(name) != null;
        if (removed) {
            log.info("Deleted export preset: {}", name);
        }
        return removed;
    }

    /**
     * Mengambil daftar nama preset.
     */
    public List<String> listPresetNames() {
        // Returns an unmodifiable snapshot whose order follows the map's iteration order, not the
        // order of registration.
        return List.copyOf(presets.keySet());
    }

    /**
     * Mengambil daftar semua preset.
     */
    public List<ExportPreset> getAllPresets() {
        return List.copyOf(presets.values());
    }

    // --- Data Classes ---------------------------------------------------------

    /**
     * Preset ekspor.
     */
    public record ExportPreset(
            String name,
            String format,
            int width,
            int height,
            int fps,
            int bitrateKbps,
            int audioBitrateKbps,
            String destinationUri,
            boolean autoExport
    ) {
        public String getResolution() {
            return width + "x" + height;
        }

        /**
         * Estimates size as (video + audio kbps) × 1000 × seconds / 8 bytes, shown in 1024-based
         * units. Example for youtube_1080p over 60 s: (8000 + 192) × 1000 × 60 = 491,520,000 bits,
         * or 61,440,000 bytes, which exceeds 1,048,576 and prints as "58.6 MB".
         */
        public String getEstimatedFileSize(long durationSeconds) {
            long totalKbps = bitrateKbps + audioBitrateKbps;
            // Long arithmetic, forced by the 1000L factor, keeps long durations from overflowing
            // int.
            long totalBits = totalKbps * 1000L * durationSeconds;
            long totalBytes = totalBits / 8;
            
            // The bounds are strict, so exactly 1,048,576 bytes still prints as "1024 KB";
            // String.format uses the default locale's decimal separator.
            if (totalBytes > 1024 * 1024 * 1024) {
                return String.format("%.2f GB", totalBytes / (1024.0 * 1024 * 1024));
            } else if (totalBytes > 1024 * 1024) {
                return String.format("%.1f MB", totalBytes / (1024.0 * 1024));
            } else {
                return String.format("%.0f KB", totalBytes / 1024.0);
            }
        }
    }
}
