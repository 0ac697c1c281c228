package com.mivetix.core.crash;

import com.mivetix.api.crash.CrashReport;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Coordinates crash detection, persistence and recovery on startup.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #hasCrashMarker()} — a marker file is left in the crash directory
 *       by {@link #recordCrash(Throwable)} until recovery clears it.</li>
 *   <li>{@link #recoverOnStartup()} — restore the most recent {@link StateBackupManager}
 *       checkpoint and run all registered {@link CrashRecoveryHandler}s.</li>
 *   <li>{@link #backupState(String, java.util.Map)} / {@link #runWithBackup(String,
 *       java.util.Map, Runnable)} — checkpoint state before risky operations so a
 *       later crash can roll back.</li>
 * </ol>
 */
public class CrashRecoveryService {

    private static final Logger log = LoggerFactory.getLogger(CrashRecoveryService.class);

    /** Marker file written when a crash is recorded; cleared after recovery. */
    public static final String MARKER_FILE = "crash-marker.json";

    /** Default backup label used when none is specified. */
    public static final String DEFAULT_LABEL = "default";

    private final Path crashDir;
    private final StateBackupManager backups;
    private final CrashReporterImpl reporter;
    /**
     * A copy-on-write list lets handlers register or unregister while recovery is reading the
     * list, without locking.
     */
    private final List<CrashRecoveryHandler> handlers = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the setters may run on a different thread from the one that later records a
     * crash and reads these fields.
     */
    private volatile String appVersion = "unknown";
    private volatile String logTail = "";

    public CrashRecoveryService(Path crashDir) {
        this(crashDir, new CrashReporterImpl());
    }

    public CrashRecoveryService(Path crashDir, CrashReporterImpl reporter) {
        this.crashDir = crashDir;
        // A null reporter is replaced with a fresh one, so reporter is never null.
        this.reporter = reporter != null ? reporter : new CrashReporterImpl();
        this.backups = new StateBackupManager(crashDir.resolve("backups"));
        // If the directory cannot be created, construction still succeeds. Later exports and
        // marker writes then fail, and those failures are only logged.
        try {
            Files.createDirectories(crashDir);
        } catch (IOException e) {
            log.error(e, "Failed to create crash directory: {}", crashDir);
        }
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion != null ? appVersion : "unknown";
    }

    public String appVersion() {
        return appVersion;
    }

    public void setLogTail(String logTail) {
        this.logTail = logTail != null ? logTail : "";
    }

    public Path crashDir() {
        return crashDir;
    }

    public StateBackupManager backups() {
        return backups;
    }

    public CrashReporterImpl reporter() {
        return reporter;
    }

    // ── Handler registry ───────────────────────────────────────────────

    public void registerHandler(CrashRecoveryHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    public void unregisterHandler(CrashRecoveryHandler handler) {
        handlers.remove(handler);
    }

    public int handlerCount() {
        return handlers.size();
    }

    // ── Crash recording ────────────────────────────────────────────────

    /**
     * Records a crash: builds a report, submits it to the reporter, exports it
     * to disk in both formats and writes a marker file.
     */
    public CrashReport recordCrash(Throwable error) {
        return recordCrash(error, DEFAULT_LABEL);
    }

    /** Records a crash tied to the newest backup under {@code backupLabel}. */
    private CrashReport recordCrash(Throwable error, String backupLabel) {
        // The report id is the first 8 characters of a random UUID string, which are hex digits
        // before the first dash.
        CrashReport report = new CrashReport(
                UUID.randomUUID().toString().substring(0, 8),
                LocalDateTime.now(),
                error,
                Thread.currentThread().getName(),
                SystemInfoCollector.collect(),
                CrashReportExporter.stackTraceToString(error),
                logTail,
                false,
                null
        );

        // The report is submitted before anything touches disk, so the reporter still receives it
        // when the export fails.
        reporter.submit(report);

        try {
            // If the TEXT export throws, the JSON export is skipped because both share one try
            // block.
            Path text = CrashReportExporter.export(report, crashDir, CrashReportExporter.Format.TEXT);
            Path json = CrashReportExporter.export(report, crashDir, CrashReportExporter.Format.JSON);
            log.info("Crash report exported: {} / {}", text.getFileName(), json.getFileName());
        } catch (IOException e) {
            log.error(e, "Failed to export crash report {}", report.id());
        }

        // The marker is written last and is written even when the export failed, so the next
        // startup still sees the crash.
        writeMarker(report, backupLabel);
        return report;
    }

    public boolean hasCrashMarker() {
        return Files.exists(markerFile());
    }

    public Path markerFile() {
        return crashDir.resolve(MARKER_FILE);
    }

    /** Removes the crash marker. */
    public void clearMarker() throws IOException {
        Files.deleteIfExists(markerFile());
    }

    // ── State backup wrappers ──────────────────────────────────────────

    public String backupState(String label, Map<String, String> state) throws IOException {
        return backups.backup(label, state);
    }

    /**
     * Backs up {@code stateSnapshot} then runs {@code operation}. If the
     * operation throws, records the crash and re-throws. This lets callers
     * checkpoint before risky work and have the crash report tied to it.
     */
    public void runWithBackup(String label, Map<String, String> stateSnapshot, Runnable operation)
            throws IOException {
        // The backup runs outside the try block. If it throws, the operation never runs and no
        // crash is recorded.
        backups.backup(label, stateSnapshot);
        try {
            operation.run();
        } catch (Throwable t) {
            recordCrash(t, label);
            rethrow(t);
        }
    }

    /**
     * Backs up state, runs {@code operation}, and records any crash without
     * re-throwing. Returns {@code true} if the backup and the operation both
     * completed, {@code false} if a crash was recorded.
     */
    public boolean tryWithBackup(String label, Supplier<Map<String, String>> stateSnapshot,
                                 Runnable operation) {
        try {
            // A null supplier backs up an empty map. A throwing supplier or a failed backup is
            // recorded as a crash too.
            backups.backup(label, stateSnapshot != null ? stateSnapshot.get() : Map.of());
            operation.run();
            return true;
        } catch (Throwable t) {
            recordCrash(t, label);
            return false;
        }
    }

    // ── Startup recovery ───────────────────────────────────────────────

    /**
     * Runs on startup: if a marker exists, restores the most recent backup
     * for the label stored in the marker (or {@link #DEFAULT_LABEL}), then
     * invokes every handler with the crash context, and clears the marker.
     * Returns a summary of what was done. Safe to call even when no crash
     * occurred (it returns immediately then).
     */
    public RecoveryOutcome recoverOnStartup() {
        Path marker = markerFile();
        if (!Files.exists(marker)) {
            return RecoveryOutcome.none();
        }

        String markerContent;
        try {
            markerContent = Files.readString(marker, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error(e, "Failed to read crash marker {}", marker);
            // Returning here leaves the marker in place. The next startup retries, and no handlers
            // run this time.
            return new RecoveryOutcome(true, null, Map.of(), List.of(),
                    List.of("unreadable marker: " + e));
        }

        // The isEmpty checks below require extractField to return non-null for missing fields.
        String crashId = StateBackupManager.extractField(markerContent, "crashId");
        String crashThread = StateBackupManager.extractField(markerContent, "thread");
        // A missing or unparseable timestamp falls back to the current time.
        long crashTimestamp = parseLong(StateBackupManager.extractField(markerContent, "timestamp"));
        String backupLabel = StateBackupManager.extractField(markerContent, "backupLabel");
        if (backupLabel.isEmpty()) {
            backupLabel = DEFAULT_LABEL;
        }

        // 1. Restore the most recent backup state.
        Map<String, String> restored = new LinkedHashMap<>();
        String backupId = null;
        List<String> errors = new ArrayList<>();
        try {
            Optional<StateBackupManager.BackupInfo> latest = backups.latest(backupLabel);
            if (latest.isPresent()) {
                boolean ok = backups.restore(latest.get().id(), restored::put);
                if (ok) {
                    // backupId stays null unless a restore succeeded, including when no backup
                    // exists for the label.
                    backupId = latest.get().id();
                    log.info("Recovered state backup {} ({} entries)", backupId, restored.size());
                } else {
                    errors.add("backup checksum verification failed: " + latest.get().id());
                }
            }
        } catch (IOException e) {
            errors.add("backup restore failed: " + e);
            log.error(e, "State backup restore failed during recovery");
        }

        // 2. Run recovery handlers in priority order (highest first).
        CrashRecoveryHandler.CrashContext context = new CrashRecoveryHandler.CrashContext(
                crashId.isEmpty() ? "unknown" : crashId,
                crashThread.isEmpty() ? "unknown" : crashThread,
                null, // reconstruct nothing — only id/thread/timestamp recovered from marker
                crashTimestamp
        );
        List<CrashRecoveryHandler.RecoveryResult> results = new ArrayList<>();
        // Sorting a copy leaves the shared list untouched. List.sort is stable, so equal
        // priorities keep registration order.
        List<CrashRecoveryHandler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparingInt(CrashRecoveryHandler::priority).reversed());
        for (CrashRecoveryHandler h : ordered) {
            try {
                results.add(h.recover(context));
            } catch (Exception e) {
                results.add(new CrashRecoveryHandler.Failed(h.id() + ": " + e));
                errors.add("handler " + h.id() + " failed: " + e);
            }
        }

        // 3. Clear the marker now that recovery has run.
        try {
            // The marker is cleared even if the restore or some handlers failed, so each recorded
            // crash is recovered once.
            Files.deleteIfExists(marker);
        } catch (IOException e) {
            errors.add("marker cleanup failed: " + e);
        }

        log.info("Crash recovery completed: crashId={} backup={} handlers={}",
                context.crashId(), backupId, results.size());
        // Map.copyOf and List.copyOf throw on null keys, values or elements, so a handler must not
        // return null. Map.copyOf also drops the insertion order of restored.
        return new RecoveryOutcome(true, backupId, Map.copyOf(restored),
                List.copyOf(results), List.copyOf(errors));
    }

    /** Outcome of {@link #recoverOnStartup()}. */
    public record RecoveryOutcome(
            boolean crashDetected,
            String restoredBackupId,
            Map<String, String> restoredState,
            List<CrashRecoveryHandler.RecoveryResult> handlerResults,
            List<String> errors
    ) {
        /** Empty outcome used when no crash marker is present. */
        public static RecoveryOutcome none() {
            return new RecoveryOutcome(false, null, Map.of(), List.of(), List.of());
        }

        public int recoveredHandlerCount() {
            // Only Recovered results count. Failed and any other result types are excluded.
            return (int) handlerResults.stream()
                    .filter(r -> r instanceof CrashRecoveryHandler.Recovered)
                    .count();
        }
    }

    // ── Internal helpers ───────────────────────────────────────────────

    private void writeMarker(CrashReport report, String backupLabel) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"crashId\":").append(quote(report.id())).append(",");
            // The LocalDateTime is local wall-clock time, read in the default zone, and sub-second
            // precision is dropped. For example, 1970-01-01T00:00:05.750 in UTC becomes 5000.
            sb.append("\"timestamp\":").append(report.timestamp() != null
                    ? report.timestamp().atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L
                    : System.currentTimeMillis()).append(",");
            sb.append("\"thread\":").append(quote(report.threadName())).append(",");
            sb.append("\"appVersion\":").append(quote(appVersion)).append(",");
            sb.append("\"backupLabel\":").append(quote(backupLabel));
            sb.append("}");
            // Default options truncate an existing file, so a second crash before recovery
            // replaces the earlier marker.
            Files.writeString(markerFile(), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error(e, "Failed to write crash marker");
        }
    }

    /**
     * Unchecked throwables are rethrown unchanged so callers see the original type.
     */
    private static void rethrow(Throwable t) {
        if (t instanceof RuntimeException re) {
            throw re;
        }
        if (t instanceof Error err) {
            throw err;
        }
        // Checked throwables are wrapped in a RuntimeException.
        throw new RuntimeException(t);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return System.currentTimeMillis();
        }
    }

    private static String quote(String value) {
        if (value == null) {
            return "\"\"";
        }
        // Backslashes are escaped before quotes so the added escape characters are not doubled.
        // For example, a"b becomes "a\"b". A null value becomes "".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
