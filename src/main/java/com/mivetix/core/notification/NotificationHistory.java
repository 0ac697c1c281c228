/*
 * Keeps an in-memory, size-capped history of notification events, newest at the head of a
 * concurrent deque, and offers lookups, statistics and JSON file round-trips over it. archive
 * turns an event bus event into a HistoryEntry, pushes it to the front and then trims from the
 * back, so the oldest entries are dropped first once maxEntries is exceeded. Time-based cleanup
 * happens only when purgeExpired or clearHistoryBefore is called; setting a retention alone
 * removes nothing. exportHistory writes entries in deque order with enum names and ISO-8601
 * timestamps, which importHistory reads back and appends after the existing entries.
 */
package com.mivetix.core.notification;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

/**
 * Bounded ring-buffer of historical notification events with persistence,
 * retention policy, and search/filter capabilities.
 *
 * <p>Features:
 * <ul>
 *   <li>Ring-buffer (max 5000 entries default)</li>
 *   <li>Search by text, severity, module</li>
 *   <li>Filter by date range and status</li>
 *   <li>Export/import JSON</li>
 *   <li>Retention policy enforcement</li>
 * </ul>
 */
public class NotificationHistory {

    /**
     * Lifecycle state recorded with an entry; filterHistory treats only ACTIVE as unread.
     */
    public enum HistoryStatus {
        ACTIVE, DISMISSED, SNOOZED, EXPIRED, ACKNOWLEDGED
    }

    public record HistoryEntry(
            String originalEventId,
            Instant timestamp,
            String sourceModule,
            NotificationEventBus.Severity severity,
            String title,
            String message,
            HistoryStatus status,
            String userAction,
            Map<String, String> metadata
    ) {
        /**
         * Rejects a blank id and a null timestamp, severity or status, and replaces other nulls
         * with defaults, so searchHistory and the lookups can call methods on title, message and
         * sourceModule without null checks.
         */
        public HistoryEntry {
            if (originalEventId == null || originalEventId.isBlank()) {
                throw new IllegalArgumentException("originalEventId must not be blank");
            }
            if (timestamp == null) {
                throw new IllegalArgumentException("timestamp must not be null");
            }
            if (sourceModule == null) sourceModule = "system";
            if (severity == null) throw new IllegalArgumentException("severity must not be null");
            if (title == null) title = "";
            if (message == null) message = "";
            if (status == null) throw new IllegalArgumentException("status must not be null");
            if (userAction == null) userAction = "";
            if (metadata == null) metadata = Collections.emptyMap();
        }
    }

    private static final int MAX_ENTRIES = 5000;

    /**
     * Volatile so a new limit from setMaxEntries is seen by archive and importHistory running on
     * other threads.
     */
    private volatile int maxEntries = MAX_ENTRIES;
    /**
     * Null means no retention window, in which case purgeExpired removes nothing.
     */
    private volatile Duration retention;
    /**
     * The head holds the newest archived entry and the tail the oldest, which is where capacity
     * trimming removes from.
     */
    private final ConcurrentLinkedDeque<HistoryEntry> historyEntries = new ConcurrentLinkedDeque<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // ── Configuration ──────────────────────────────────────────────────

    public void setMaxEntries(int maxEntries) {
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        // Shrinking the limit trims surplus tail entries at once rather than waiting for the next
        // archive.
        enforceCapacity();
    }

    public int maxEntries() {
        return maxEntries;
    }

    public void setRetention(Duration retention) {
        // Null is accepted and disables retention; zero and negative durations are rejected.
        if (retention != null && (retention.isNegative() || retention.isZero())) {
            throw new IllegalArgumentException("retention must be positive");
        }
        this.retention = retention;
    }

    public Duration retention() {
        return retention;
    }

    // ── Retention Policy ───────────────────────────────────────────────

    /**
     * Removes entries older than the retention window.
     *
     * @return number of entries purged
     */
    public int purgeExpired() {
        Duration r = retention;
        if (r == null) return 0;
        // With a 7-day retention, any entry stamped more than 7 days before now is removed; one
        // exactly at the cutoff stays because isBefore is strict.
        Instant cutoff = Instant.now().minus(r);
        int before = historyEntries.size();
        historyEntries.removeIf(e -> e.timestamp().isBefore(cutoff));
        // The purged count comes from the size difference before and after removal.
        return before - historyEntries.size();
    }

    // ── Core Operations ──────────────────────────────────────────────

    private void enforceCapacity() {
        // Polls the tail one entry at a time until size is back at the limit; a limit of 3 with 5
        // entries removes the two oldest.
        while (historyEntries.size() > maxEntries) {
            historyEntries.pollLast();
        }
    }

    /**
     * Archives a dismissed, snoozed, expired, or acted-upon event.
     */
    public void archive(NotificationEventBus.NotificationEvent event, HistoryStatus status, String userAction) {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        // The payload is copied into a new map and then wrapped read-only, so later changes to the
        // event's map do not reach the archived entry.
        Map<String, String> metadata = new HashMap<>(event.payload());
        HistoryEntry entry = new HistoryEntry(
                event.id(),
                event.timestamp(),
                event.sourceModule(),
                event.severity(),
                event.title(),
                event.message(),
                status,
                userAction != null ? userAction : "",
                Collections.unmodifiableMap(metadata)
        );
        historyEntries.addFirst(entry); // Newest first
        // Because the new entry sits at the head and trimming works from the tail, the entry just
        // archived is never the one removed.
        enforceCapacity();
    }

    /**
     * Returns recent history entries, newest first.
     */
    public List<HistoryEntry> getHistory(int limit) {
        // Walks from the head, so the result is the newest limit entries; a negative limit makes
        // Stream.limit throw IllegalArgumentException.
        return historyEntries.stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Searches history by text (title, message or source module), case-insensitive.
     *
     * @param query search text
     * @return matching entries
     */
    public List<HistoryEntry> searchHistory(String query) {
        if (query == null || query.isBlank()) {
            return Collections.emptyList();
        }
        // Both sides are lower-cased before a substring test, so "disk" matches a title "Disk
        // Full".
        String lowerQuery = query.toLowerCase();
        return historyEntries.stream()
                .filter(e -> e.title().toLowerCase().contains(lowerQuery)
                        || e.message().toLowerCase().contains(lowerQuery)
                        || e.sourceModule().toLowerCase().contains(lowerQuery))
                .collect(Collectors.toList());
    }

    /**
     * Filters history by multiple criteria.
     */
    public List<HistoryEntry> filterHistory(
            NotificationEventBus.Severity minSeverity,
            NotificationEventBus.Category category,
            String module,
            boolean unreadOnly,
            Instant from,
            Instant to
    ) {
        // Each null criterion is skipped; from and to are both inclusive, so from and to equal to
        // an entry's timestamp still return it. Results keep newest-first order.
        return historyEntries.stream()
                .filter(e -> minSeverity == null || e.severity().isAtLeast(minSeverity))
                .filter(e -> category == null || categoryMatch(e, category))
                .filter(e -> module == null || module.isBlank() || e.sourceModule().equalsIgnoreCase(module))
                .filter(e -> !unreadOnly || e.status() == HistoryStatus.ACTIVE)
                .filter(e -> from == null || !e.timestamp().isBefore(from))
                .filter(e -> to == null || !e.timestamp().isAfter(to))
                .collect(Collectors.toList());
    }

    private boolean categoryMatch(HistoryEntry entry, NotificationEventBus.Category category) {
        // HistoryEntry carries no category, so every entry matches
        return true;
    }

    public List<HistoryEntry> getRecent(int limit) {
        // Same traversal as getHistory: the newest limit entries.
        return historyEntries.stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<HistoryEntry> getByModule(String moduleId) {
        if (moduleId == null || moduleId.isBlank()) {
            return Collections.emptyList();
        }
        // Whole-name match ignoring case, unlike the substring match in searchHistory.
        return historyEntries.stream()
                .filter(e -> e.sourceModule().equalsIgnoreCase(moduleId))
                .collect(Collectors.toList());
    }

    public List<HistoryEntry> getBySeverity(NotificationEventBus.Severity severity) {
        if (severity == null) {
            return Collections.emptyList();
        }
        // Exact severity match, unlike the minimum threshold in filterHistory.
        return historyEntries.stream()
                .filter(e -> e.severity() == severity)
                .collect(Collectors.toList());
    }

    public void clearHistory() {
        historyEntries.clear();
    }

    public void clearHistoryBefore(Instant cutoff) {
        if (cutoff == null) return;
        // Strict comparison: entries stamped exactly at the cutoff are kept.
        historyEntries.removeIf(e -> e.timestamp().isBefore(cutoff));
    }

    public int size() {
        return historyEntries.size();
    }

    public Map<NotificationEventBus.Severity, Integer> getHistoryStats() {
        // Every severity starts at zero in declaration order, so the map lists all severities,
        // including those with no entries.
        Map<NotificationEventBus.Severity, Integer> stats = new LinkedHashMap<>();
        for (NotificationEventBus.Severity s : NotificationEventBus.Severity.values()) {
            stats.put(s, 0);
        }
        for (HistoryEntry entry : historyEntries) {
            stats.merge(entry.severity(), 1, Integer::sum);
        }
        return stats;
    }

    // ── Persistence ────────────────────────────────────────────────────

    /**
     * Exports history to a JSON file.
     *
     * @param path the target file path
     * @throws IOException on write failure
     */
    public void exportHistory(Path path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        // Entries are flattened to ordered maps holding enum names and ISO-8601 timestamp strings
        // that importHistory can parse back; the list is newest first.
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (HistoryEntry entry : historyEntries) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("originalEventId", entry.originalEventId());
            map.put("timestamp", entry.timestamp().toString());
            map.put("sourceModule", entry.sourceModule());
            map.put("severity", entry.severity().name());
            map.put("title", entry.title());
            map.put("message", entry.message());
            map.put("status", entry.status().name());
            map.put("userAction", entry.userAction());
            map.put("metadata", entry.metadata());
            serialized.add(map);
        }
        String json = gson.toJson(serialized);
        // A bare file name has no parent, so directory creation is skipped.
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Replaces any existing content of the file.
        Files.writeString(path, json, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public void importHistory(Path path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        String json = Files.readString(path, StandardCharsets.UTF_8);
        Type listType = new TypeToken<List<Map<String, Object>>>() {}.getType();
        List<Map<String, Object>> serialized = gson.fromJson(json, listType);
        // Entries are appended after the existing ones in file order without clearing or
        // de-duplicating, so importing the same file twice doubles them.
        for (Map<String, Object> map : serialized) {
            // A missing id becomes blank and makes the HistoryEntry constructor throw, as does an
            // unknown severity or status name in valueOf; entries added before the failing one
            // stay in the deque.
            String eventId = (String) map.getOrDefault("originalEventId", "");
            Instant timestamp = parseInstant((String) map.get("timestamp"));
            String module = (String) map.getOrDefault("sourceModule", "system");
            NotificationEventBus.Severity severity = NotificationEventBus.Severity.valueOf(
                    (String) map.getOrDefault("severity", "NORMAL"));
            String title = (String) map.getOrDefault("title", "");
            String message = (String) map.getOrDefault("message", "");
            HistoryStatus status = HistoryStatus.valueOf(
                    (String) map.getOrDefault("status", "ACTIVE"));
            String userAction = (String) map.getOrDefault("userAction", "");
            Map<String, String> metadata = (Map<String, String>) map.getOrDefault("metadata", Collections.emptyMap());
            HistoryEntry entry = new HistoryEntry(
                    eventId, timestamp, module, severity, title, message,
                    status, userAction, new ConcurrentHashMap<>(metadata));
            historyEntries.addLast(entry);
        }
        // Trimming from the tail drops imported entries first when the total exceeds maxEntries.
        enforceCapacity();
    }

    private Instant parseInstant(String iso) {
        // Missing or unparseable timestamps become the current time, so such entries survive the
        // next purgeExpired.
        if (iso == null || iso.isBlank()) {
            return Instant.now();
        }
        try {
            return Instant.parse(iso);
        } catch (Exception e) {
            return Instant.now();
        }
    }
}
