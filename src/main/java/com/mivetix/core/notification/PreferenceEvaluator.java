package com.mivetix.core.notification;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores and evaluates per-category notification preferences.
 *
 * <p>Preferences are the user-configurable control surface for notifications:
 * minimum severity, channel matrix, mute toggle, and per-category rate limit.</p>
 */
public class PreferenceEvaluator {

    /**
     * Holds only categories with an explicit setting. Any other category resolves to
     * CategoryPreference.defaults.
     */
    private final Map<NotificationEventBus.Category, CategoryPreference> preferences
            = new ConcurrentHashMap<>();

    /**
     * Returns current preference for a category, or the defaults.
     *
     * @param category event category
     * @return category preference
     */
    public CategoryPreference preference(NotificationEventBus.Category category) {
        CategoryPreference pref = preferences.get(category);
        // The defaults object is built on each call and not stored. Changing it has no effect
        // unless it is passed to setPreference.
        return pref != null ? pref : CategoryPreference.defaults(category);
    }

    /**
     * Saves a preference for its category, replacing any previous setting.
     *
     * @param preference category preference record
     */
    public void setPreference(CategoryPreference preference) {
        if (preference == null) {
            throw new IllegalArgumentException("preference must not be null");
        }
        preferences.put(preference.category(), preference);
    }

    /**
     * Removes a stored preference so the category reverts to defaults.
     *
     * @param category category to reset
     */
    public void removePreference(NotificationEventBus.Category category) {
        preferences.remove(category);
    }

    /**
     * Decides whether an event should reach delivery based on its category
     * preference (mute + severity threshold).
     *
     * @param event notification event
     * @return true when the event should be delivered
     */
    public boolean shouldDeliver(NotificationEventBus.NotificationEvent event) {
        // A null event is never delivered.
        if (event == null) {
            return false;
        }
        CategoryPreference pref = preference(event.category());
        if (pref.muted()) {
            return false;
        }
        // A null minimum severity means no threshold. Mute is checked first, so a muted category
        // drops even critical events.
        if (pref.minSeverity() != null && !event.severity().isAtLeast(pref.minSeverity())) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the delivery channel matrix for an event after preference
     * filtering.
     *
     * @param category event category
     * @param priority derived priority
     * @return effective channel set
     */
    public Set<NotificationChannel> channelsFor(NotificationEventBus.Category category,
                                                 NotificationPriority priority) {
        return preference(category).effectiveChannels(priority);
    }

    /**
     * Per-category rate limit (events/minute).
     *
     * @param category category
     * @return limit value
     */
    public int rateLimitFor(NotificationEventBus.Category category) {
        return preference(category).rateLimitPerMinute();
    }

    /**
     * Mutes a category immediately.
     *
     * @param category category to mute
     */
    public void muteCategory(NotificationEventBus.Category category) {
        // Stores a preference for this category. It then counts in configuredCategoryCount even if
        // it only differs from the defaults in the mute flag.
        setPreference(preference(category).withMuted(true));
    }

    /**
     * Unmutes a category.
     *
     * @param category category to unmute
     */
    public void unmuteCategory(NotificationEventBus.Category category) {
        setPreference(preference(category).withMuted(false));
    }

    public boolean isCategoryMuted(NotificationEventBus.Category category) {
        return preference(category).muted();
    }

    public Set<NotificationEventBus.Category> mutedCategories() {
        Set<NotificationEventBus.Category> muted = EnumSet.noneOf(NotificationEventBus.Category.class);
        // Looks only at stored preferences. A category that is muted through its defaults alone is
        // not listed.
        preferences.forEach((category, pref) -> {
            if (pref.muted()) {
                muted.add(category);
            }
        });
        return Collections.unmodifiableSet(muted);
    }

    public void clear() {
        preferences.clear();
    }

    public int configuredCategoryCount() {
        return preferences.size();
    }
}
