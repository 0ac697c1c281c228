package com.mivetix.core.notification;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Per-category notification preferences.
 * 
 * <p>Each category may be muted, redirected to specific channels, or gated
 * by a minimum severity threshold.</p>
 */
public record CategoryPreference(
        NotificationEventBus.Category category,
        Set<NotificationChannel> channels,
        NotificationEventBus.Severity minSeverity,
        int rateLimitPerMinute,
        boolean muted) {

    public static final int DEFAULT_RATE_LIMIT_PER_MINUTE = 30;

    public CategoryPreference {
        // Category is the only required field; minSeverity may be null.
        if (category == null) {
            throw new IllegalArgumentException("category must not be null");
        }
        // Null and empty both mean "no override". A non-empty set is copied into an unmodifiable
        // set, so later changes to the caller's set do not affect this record.
        channels = channels == null || channels.isEmpty()
                ? EnumSet.noneOf(NotificationChannel.class)
                : Collections.unmodifiableSet(EnumSet.copyOf(channels));
        // Zero is allowed; only negative values are rejected.
        if (rateLimitPerMinute < 0) {
            throw new IllegalArgumentException("rateLimitPerMinute must not be negative");
        }
    }

    /** Default preference — unmuted, no channel override (uses priority defaults). */
    public static CategoryPreference defaults(NotificationEventBus.Category category) {
        // A null minSeverity means no severity gate.
        return new CategoryPreference(
                category,
                EnumSet.noneOf(NotificationChannel.class),
                null,  // no severity gate
                DEFAULT_RATE_LIMIT_PER_MINUTE,
                false);
    }

    /** Returns a copy with the given muted flag. */
    public CategoryPreference withMuted(boolean muted) {
        return new CategoryPreference(category, channels, minSeverity, rateLimitPerMinute, muted);
    }

    /** Returns a copy with the given channel set. */
    public CategoryPreference withChannels(Set<NotificationChannel> channels) {
        // Passing null or an empty set clears the override and restores the priority defaults.
        return new CategoryPreference(category, channels, minSeverity, rateLimitPerMinute, muted);
    }

    /** Returns a copy with the minimum severity threshold. */
    public CategoryPreference withMinSeverity(NotificationEventBus.Severity minSeverity) {
        return new CategoryPreference(category, channels, minSeverity, rateLimitPerMinute, muted);
    }

    /** Returns a copy with a different per-minute rate limit. */
    public CategoryPreference withRateLimit(int rateLimitPerMinute) {
        return new CategoryPreference(category, channels, minSeverity, rateLimitPerMinute, muted);
    }

    /**
     * Resolves effective channels for the given priority. Falls back to
     * {@link NotificationChannel#defaultsFor(NotificationPriority)} when no
     * override is configured.
     */
    public Set<NotificationChannel> effectiveChannels(NotificationPriority priority) {
        // The override replaces the defaults completely; it is not merged with them.
        return channels.isEmpty()
                ? NotificationChannel.defaultsFor(priority)
                : channels;
    }
}
