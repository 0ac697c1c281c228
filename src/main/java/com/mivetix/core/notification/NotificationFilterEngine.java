/*
 * Narrows a list of history entries by severity floor, module, read state and time window. Each
 * criterion applies only when it is set, and all of them must match together. The global filter is
 * a stored criteria value that callers can read and replace.
 */
package com.mivetix.core.notification;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Filters notification history by the criteria {@link NotificationHistory#filterHistory} takes,
 * and keeps the user's global filter.
 */
public class NotificationFilterEngine {

    /**
     * Filter criteria; a null (or blank module) criterion matches any entry. History entries carry
     * no category, so, as in {@link NotificationHistory#filterHistory}, the category matches every
     * entry.
     */
    public record FilterCriteria(NotificationEventBus.Severity minSeverity,
                                 NotificationEventBus.Category category,
                                 String module,
                                 boolean unreadOnly,
                                 Instant from,
                                 Instant to) {}

    /**
     * Volatile, so a filter set on one thread is seen by readers on other threads. It starts with
     * every criterion unset. setGlobalFilter accepts null, which applyFilter treats as keep-all.
     */
    private volatile FilterCriteria globalFilter = new FilterCriteria(null, null, null, false, null, null);

    /** Keeps the entries matching the criteria, in their order; null criteria keep all. */
    public List<NotificationHistory.HistoryEntry> applyFilter(List<NotificationHistory.HistoryEntry> entries,
                                                              FilterCriteria criteria) {
        if (criteria == null) {
            return List.copyOf(entries);
        }
        String module = criteria.module();
        // Both bounds are inclusive: with from at 10:00, an entry stamped exactly 10:00 passes
        // because it is not before from. Module matching ignores case, and unread means status
        // ACTIVE.
        return entries.stream()
                .filter(e -> criteria.minSeverity() == null || e.severity().isAtLeast(criteria.minSeverity()))
                .filter(e -> module == null || module.isBlank() || e.sourceModule().equalsIgnoreCase(module))
                .filter(e -> !criteria.unreadOnly() || e.status() == NotificationHistory.HistoryStatus.ACTIVE)
                .filter(e -> criteria.from() == null || !e.timestamp().isBefore(criteria.from()))
                .filter(e -> criteria.to() == null || !e.timestamp().isAfter(criteria.to()))
                .collect(Collectors.toList());
    }

    /** The user's global filter; matches everything until set. */
    public FilterCriteria getGlobalFilter() {
        return globalFilter;
    }

    public void setGlobalFilter(FilterCriteria criteria) {
        this.globalFilter = criteria;
    }
}
