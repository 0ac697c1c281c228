/*
 * Drives CrashRecoveryService on a temporary directory. Recording a crash writes text and JSON
 * reports plus a marker file. A second service built on the same directory acts as the restarted
 * process: it finds the marker, restores the backed-up state of the crashed checkpoint and runs
 * the registered handlers. Only the directory links the two instances, so the crash id and the
 * state must travel through the files. Damaged or unreadable backups become entries in the
 * outcome's errors instead of aborting recovery.
 */
package com.mivetix.core.crash;

import com.mivetix.api.crash.CrashReport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrashRecoveryServiceTest {

    @TempDir
    Path dir;

    /**
     * Builds a handler that logs id:crashId into calls, so tests can check the run order and the
     * crash id passed in; with fail set it throws instead of returning Recovered.
     */
    private static CrashRecoveryHandler handler(String id, int priority, List<String> calls, boolean fail) {
        return new CrashRecoveryHandler() {
            @Override public String id() { return id; }
            @Override public int priority() { return priority; }
            @Override public RecoveryResult recover(CrashContext context) {
                calls.add(id + ":" + context.crashId());
                if (fail) throw new IllegalStateException("cannot recover");
                return new Recovered();
            }
        };
    }

    @Test
    void recordingWritesReportsAndMarker() throws Exception {
        CrashRecoveryService service = new CrashRecoveryService(dir);
        service.setLogTail("last line");
        CrashReport report = service.recordCrash(new IllegalStateException("boom"));

        assertEquals(List.of(report), service.reporter().submitted());
        assertTrue(report.stackTrace().contains("IllegalStateException: boom"));
        assertTrue(Files.readString(dir.resolve("crash-" + report.id() + ".txt")).contains("last line"));
        assertTrue(Files.readString(dir.resolve("crash-" + report.id() + ".json")).contains("\"thread\": \"" + report.threadName() + "\""));
        assertTrue(service.hasCrashMarker());
        // extractField reads the marker's crashId, which ties the marker to the submitted report.
        assertEquals(report.id(), StateBackupManager.extractField(Files.readString(service.markerFile()), "crashId"));
    }

    @Test
    void startupRestoresTheCrashedCheckpointAndRunsHandlers() throws Exception {
        CrashRecoveryService service = new CrashRecoveryService(dir);
        service.backupState(CrashRecoveryService.DEFAULT_LABEL, Map.of("world", "default"));
        // The action throws, so runWithBackup rethrows after the editor checkpoint is saved and
        // the crash is reported.
        assertThrows(IllegalStateException.class, () -> service.runWithBackup("editor",
                Map.of("world", "castle", "tool", "brush"), () -> { throw new IllegalStateException("editor crash"); }));

        CrashRecoveryService restarted = new CrashRecoveryService(dir);
        List<String> calls = new ArrayList<>();
        restarted.registerHandler(handler("low", 1, calls, false));
        restarted.registerHandler(handler("broken", 5, calls, true));
        restarted.registerHandler(handler("high", 10, calls, false));
        CrashRecoveryService.RecoveryOutcome outcome = restarted.recoverOnStartup();

        assertTrue(outcome.crashDetected());
        // The editor checkpoint is restored, not the earlier default one, because it was active
        // when the crash happened.
        assertEquals(Map.of("world", "castle", "tool", "brush"), outcome.restoredState());
        String crashId = service.reporter().submitted().get(0).id();
        // Handlers run by descending priority, 10, 5 and then 1, and the throwing one does not
        // stop the last. The id comes from the first instance, so it reached the restart through
        // the marker.
        assertEquals(List.of("high:" + crashId, "broken:" + crashId, "low:" + crashId), calls);
        // Results keep the run order, so index 1 is the broken handler's result, wrapped as
        // Failed.
        assertInstanceOf(CrashRecoveryHandler.Failed.class, outcome.handlerResults().get(1));
        assertEquals(2, outcome.recoveredHandlerCount());
        assertEquals(1, outcome.errors().size());
        // Recovery deletes the marker, so a further startup reports no crash.
        assertFalse(restarted.hasCrashMarker());
        assertFalse(restarted.recoverOnStartup().crashDetected());
    }

    @Test
    void alteredBackupFailsItsChecksum() throws Exception {
        CrashRecoveryService service = new CrashRecoveryService(dir);
        String id = service.backupState("default", Map.of("coins", "10"));
        Path file = dir.resolve("backups").resolve(id + ".json");
        // This changes the stored value without touching the saved checksum, so verification must
        // fail.
        Files.writeString(file, Files.readString(file).replace("\"10\"", "\"9999\""));

        assertFalse(service.backups().restore(id, (k, v) -> { }));
        service.recordCrash(new RuntimeException("again"));
        CrashRecoveryService.RecoveryOutcome outcome = service.recoverOnStartup();
        assertTrue(outcome.restoredState().isEmpty());
        // The checksum failure leaves restoredState empty and shows up as exactly one error
        // message.
        assertEquals(List.of("backup checksum verification failed: " + id), outcome.errors());
    }

    @Test
    void truncatedBackupFailsTheRestoreButRecoveryGoesOn() throws Exception {
        CrashRecoveryService service = new CrashRecoveryService(dir);
        Files.createDirectories(dir.resolve("backups"));
        // This backup is truncated and cannot be parsed at all.
        Files.writeString(dir.resolve("backups").resolve("deadbeef.json"), "{\"id\":\"deadbeef\",\"lab");
        service.recordCrash(new RuntimeException("again"));
        List<String> calls = new ArrayList<>();
        service.registerHandler(handler("h", 1, calls, false));

        CrashRecoveryService.RecoveryOutcome outcome = service.recoverOnStartup();
        assertTrue(outcome.errors().get(0).startsWith("backup restore failed: "), outcome.errors().toString());
        // Despite the restore error, handlers still run and the marker is cleared.
        assertEquals(1, calls.size());
        assertFalse(service.hasCrashMarker());
    }

    @Test
    void tryWithBackupRecordsTheCrash() {
        CrashRecoveryService service = new CrashRecoveryService(dir);
        assertTrue(service.tryWithBackup("save", () -> Map.of("a", "1"), () -> { }));
        // The call returns false instead of throwing. Only this failed call submits a report, and
        // startup then restores the state its supplier produced.
        assertFalse(service.tryWithBackup("save", () -> Map.of("a", "2"), () -> { throw new IllegalStateException(); }));
        assertEquals(1, service.reporter().submitted().size());
        assertEquals(Map.of("a", "2"), service.recoverOnStartup().restoredState());
    }

    @Test
    void markerFieldsAndSystemSnapshot() {
        // extractField unescapes escaped quotes and backslashes, returns unquoted numbers as text,
        // and gives an empty string for a missing field.
        assertEquals("a\"b\\c", StateBackupManager.extractField("{\"x\":\"a\\\"b\\\\c\",\"n\": 42}", "x"));
        assertEquals("42", StateBackupManager.extractField("{\"x\":\"a\",\"n\": 42}", "n"));
        assertEquals("", StateBackupManager.extractField("{}", "missing"));

        Map<String, String> info = new LinkedHashMap<>(SystemInfoCollector.collect());
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), info.get("processors"));
        assertEquals(System.getProperty("java.version"), info.get("javaVersion"));
        assertTrue(info.containsKey("maxMemoryMb"));
    }
}
