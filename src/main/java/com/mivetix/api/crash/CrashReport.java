package com.mivetix.api.crash;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * One recorded crash: what failed, where and when, the system it ran on and the log before it;
 * whether it has been recovered from, and the id of the state backup it is tied to (null when none).
 */
public record CrashReport(String id, LocalDateTime timestamp, Throwable error, String threadName,
                          Map<String, String> systemInfo, String stackTrace, String logTail,
                          boolean recovered, String backupId) {}
