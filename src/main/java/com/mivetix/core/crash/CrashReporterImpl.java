/*
 * In-memory collector: submissions append to a copy-on-write list, and reads return an immutable
 * snapshot.
 */
package com.mivetix.core.crash;

import com.mivetix.api.crash.CrashReport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives crash reports. No crash server is configured, so the reports are kept for the caller.
 */
public class CrashReporterImpl {

    private final List<CrashReport> submitted = new CopyOnWriteArrayList<>();

    public void submit(CrashReport report) {
        submitted.add(report);
    }

    /** The reports submitted so far, oldest first. */
    public List<CrashReport> submitted() {
        // Copied, so later submissions do not appear in a list already returned.
        return List.copyOf(submitted);
    }
}
