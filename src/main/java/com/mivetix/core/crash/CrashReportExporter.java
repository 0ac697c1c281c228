/*
 * Flattens a report into an ordered field map and renders it either as key: value lines under a
 * header or as pretty-printed JSON. It then writes the result to a file named after the report id.
 */
package com.mivetix.core.crash;

import com.google.gson.GsonBuilder;
import com.mivetix.api.crash.CrashReport;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes crash reports to files, as readable text or as JSON.
 */
public final class CrashReportExporter {

    public enum Format { TEXT, JSON }

    private CrashReportExporter() {}

    public static String stackTraceToString(Throwable error) {
        // A null error gives an empty trace instead of throwing.
        if (error == null) return "";
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Writes the report into {@code dir} as crash-ID.txt or crash-ID.json and returns the file. */
    public static Path export(CrashReport report, Path dir, Format format) throws IOException {
        Files.createDirectories(dir);
        // Insertion order fixes the field order in both formats; recovered and backupId are not
        // exported.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", report.id());
        // Turned into strings, so Gson needs no adapter for LocalDateTime or Throwable.
        fields.put("timestamp", String.valueOf(report.timestamp()));
        fields.put("thread", report.threadName());
        fields.put("error", String.valueOf(report.error()));
        fields.put("systemInfo", report.systemInfo());
        fields.put("stackTrace", report.stackTrace());
        fields.put("logTail", report.logTail());
        // A second export of the same id and format overwrites the earlier file.
        Path file = dir.resolve("crash-" + report.id() + (format == Format.JSON ? ".json" : ".txt"));
        String content;
        if (format == Format.JSON) {
            // With HTML escaping off, stack frames such as <init> stay literal instead of being
            // escaped.
            content = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(fields);
        } else {
            StringBuilder text = new StringBuilder("---- Crash Report ----\n");
            fields.forEach((key, value) -> text.append(key).append(": ").append(value).append('\n'));
            content = text.toString();
        }
        return Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
