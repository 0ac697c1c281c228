/*
 * Contract for a prioritised recovery step that takes the crash context and answers with a success
 * or failure result.
 */
package com.mivetix.core.crash;

import com.mivetix.api.crash.CrashReport;

/**
 * Recovers some part of the client after a crash; handlers with a higher priority run first.
 */
public interface CrashRecoveryHandler {

    String id();

    int priority();

    RecoveryResult recover(CrashContext context);

    /** The crash being recovered from; {@code report} is null when only the marker survived. */
    record CrashContext(String crashId, String thread, CrashReport report, long timestamp) {}

    /**
     * Marker for outcomes; Failed carries the reason.
     */
    interface RecoveryResult {}

    record Recovered() implements RecoveryResult {}

    record Failed(String message) implements RecoveryResult {}
}
