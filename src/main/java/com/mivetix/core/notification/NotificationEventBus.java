/*
 * Keeps recent notification events in memory, tracks how often each source module publishes, and
 * pushes each new event to registered listeners. publish appends to a copy-on-write list capped at
 * 1000 entries, logs a timestamp under the event's source module, and calls every subscriber
 * synchronously on the publishing thread. Events are immutable except for their acknowledged,
 * dismissed and snooze fields, which are changed only through package-level methods that look the
 * event up by id. Queries build new lists sorted newest first, and stored events are removed only
 * by the cap, expireOldEvents, removeEvent or clear.
 */
package com.mivetix.core.notification;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Pub/sub leve para distribuição de eventos de notificação.
 *
 * <p>Thread-safe via {@link CopyOnWriteArrayList} e {@link ConcurrentHashMap}.
 * Suporta rate limiting por módulo, assinaturas por origem e auto-expiração.</p>
 */
public class NotificationEventBus {

    public enum Severity {
        CRITICAL(6),
        ERROR(5),
        HIGH(4),
        NORMAL(3),
        LOW(2),
        SILENT(1);

        private final int level;
        Severity(int level) { this.level = level; }
        public int level() { return level; }
        /**
         * Compares levels: HIGH.isAtLeast(NORMAL) is 4 >= 3, which is true, while
         * SILENT.isAtLeast(LOW) is 1 >= 2, which is false.
         */
        public boolean isAtLeast(Severity other) { return this.level >= other.level; }
    }

    public enum Category {
        SYSTEM,
        PERFORMANCE,
        MODULE,
        AI,
        SOCIAL,
        MARKETPLACE,
        SECURITY,
        GAMEPLAY,
        PLUGIN,
        DEVELOPER
    }

    public enum ExpirationPolicy {
        NEVER,
        DURATION,
        ACKNOWLEDGED,
        SESSION
    }

    public enum ActionLabel {
        DISMISS,
        SNOOZE,
        RETRY,
        OPEN_MODULE,
        COPY_DETAILS,
        VIEW_LOG,
        UNSUBSCRIBE
    }

    public record NotificationAction(
            String id,
            ActionLabel label,
            String handlerType,
            Map<String, String> metadata
    ) {
        /**
         * Every component is required; an action without extra data should use the three-argument
         * constructor, which supplies an empty map.
         */
        public NotificationAction {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("NotificationAction id must not be blank");
            }
            if (label == null) {
                throw new IllegalArgumentException("NotificationAction label must not be null");
            }
            if (handlerType == null || handlerType.isBlank()) {
                throw new IllegalArgumentException("NotificationAction handlerType must not be blank");
            }
            if (metadata == null) {
                throw new IllegalArgumentException("NotificationAction metadata must not be null");
            }
        }

        public NotificationAction(String id, ActionLabel label, String handlerType) {
            this(id, label, handlerType, Collections.emptyMap());
        }
    }

    public static final class NotificationEvent {
        private final String id;
        private final String sourceModule;
        private final Instant timestamp;
        private final Severity severity;
        private final NotificationPriority priority;
        private final Category category;
        private final String title;
        private final String message;
        private final Map<String, String> payload;
        private final ExpirationPolicy expirationPolicy;
        private final Instant expiresAt;
        private final List<NotificationAction> actions;
        /**
         * Volatile because dismiss, acknowledge and snooze can run on a different thread from
         * readers such as a scheduled expiry sweep.
         */
        private volatile boolean acknowledged;
        private volatile boolean dismissed;
        private volatile Instant snoozedUntil;

        private NotificationEvent(Builder builder) {
            // A missing id gets a random UUID and a missing timestamp gets the construction time,
            // so building twice from one builder gives two different ids unless an id was set.
            this.id = builder.id != null ? builder.id : UUID.randomUUID().toString();
            this.sourceModule = builder.sourceModule;
            this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
            this.severity = builder.severity;
            // Without an explicit priority, the priority is derived from the severity.
            this.priority = builder.priority != null
                    ? builder.priority
                    : NotificationPriority.fromSeverity(builder.severity);
            this.category = builder.category;
            this.title = builder.title;
            this.message = builder.message;
            // Payload and actions are copied, so later changes to the caller's map or list do not
            // reach the event. The ConcurrentHashMap copy throws NullPointerException for a null
            // payload or any null key or value, and a null actions list fails the ArrayList copy
            // in the same way.
            this.payload = Collections.unmodifiableMap(new ConcurrentHashMap<>(builder.payload));
            this.expirationPolicy = builder.expirationPolicy;
            this.expiresAt = builder.expiresAt;
            this.actions = Collections.unmodifiableList(new ArrayList<>(builder.actions));
            this.acknowledged = false;
            this.dismissed = false;
        }

        public String id() { return id; }
        public String sourceModule() { return sourceModule; }
        public Instant timestamp() { return timestamp; }
        public Severity severity() { return severity; }
        public NotificationPriority priority() { return priority; }
        public Category category() { return category; }
        public String title() { return title; }
        public String message() { return message; }
        public Map<String, String> payload() { return payload; }
        public ExpirationPolicy expirationPolicy() { return expirationPolicy; }
        public Instant expiresAt() { return expiresAt; }
        public List<NotificationAction> actions() { return actions; }
        public boolean acknowledged() { return acknowledged; }
        public boolean dismissed() { return dismissed; }
        public Instant snoozedUntil() { return snoozedUntil; }

        void acknowledge() { this.acknowledged = true; }
        void dismiss() { this.dismissed = true; }
        void snooze(Instant until) { this.snoozedUntil = until; }

        /**
         * NEVER takes precedence over expiresAt, and ACKNOWLEDGED expires once the event is
         * acknowledged, regardless of time. DURATION and SESSION expire only after expiresAt and
         * never when it is null.
         */
        public boolean isExpired() {
            if (expirationPolicy == ExpirationPolicy.NEVER) return false;
            if (expirationPolicy == ExpirationPolicy.ACKNOWLEDGED) return acknowledged;
            if (expiresAt != null) return Instant.now().isAfter(expiresAt);
            return false;
        }

        /**
         * Being dismissed, expired or acknowledged makes an event inactive; under the ACKNOWLEDGED
         * policy the last two coincide.
         */
        public boolean isActive() {
            return !dismissed && !isExpired() && !acknowledged;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            /**
             * The defaults are the system module, NORMAL severity, the SYSTEM category, empty
             * texts, no payload or actions, and the NEVER policy, so an event can only expire once
             * another policy is set.
             */
            private String sourceModule = "system";
            private Instant timestamp;
            private Severity severity = Severity.NORMAL;
            private NotificationPriority priority;
            private Category category = Category.SYSTEM;
            private String title = "";
            private String message = "";
            private Map<String, String> payload = Collections.emptyMap();
            private ExpirationPolicy expirationPolicy = ExpirationPolicy.NEVER;
            private Instant expiresAt;
            private List<NotificationAction> actions = Collections.emptyList();

            public Builder id(String id) { this.id = id; return this; }
            public Builder sourceModule(String sourceModule) { this.sourceModule = sourceModule; return this; }
            public Builder timestamp(Instant timestamp) { this.timestamp = timestamp; return this; }
            public Builder severity(Severity severity) { this.severity = severity; return this; }
            public Builder priority(NotificationPriority priority) { this.priority = priority; return this; }
            public Builder category(Category category) { this.category = category; return this; }
            public Builder title(String title) { this.title = title; return this; }
            public Builder message(String message) { this.message = message; return this; }
            public Builder payload(Map<String, String> payload) { this.payload = payload; return this; }
            public Builder expirationPolicy(ExpirationPolicy policy) { this.expirationPolicy = policy; return this; }
            public Builder expiresAt(Instant expiresAt) { this.expiresAt = expiresAt; return this; }
            public Builder actions(List<NotificationAction> actions) { this.actions = actions; return this; }

            public NotificationEvent build() {
                return new NotificationEvent(this);
            }
        }
    }

    /**
     * Kept in insertion order; each query sorts by timestamp itself.
     */
    private final List<NotificationEvent> events = new CopyOnWriteArrayList<>();
    /**
     * One listener per module id: subscribing again with the same id replaces the earlier
     * listener.
     */
    private final Map<String, Consumer<NotificationEvent>> subscribers = new ConcurrentHashMap<>();
    /**
     * Per-module publish times, pruned only when isRateLimited is called for that module.
     */
    private final Map<String, List<Instant>> rateLimitLog = new ConcurrentHashMap<>();

    private static final int MAX_EVENTS = 1000;
    private static final int RATE_LIMIT_MAX = 10;
    private static final Duration RATE_LIMIT_WINDOW = Duration.ofMinutes(1);

    public String publish(NotificationEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("NotificationEvent must not be null");
        }
        events.add(event);
        // Trimming removes the earliest inserted event, not the oldest timestamp: the 1001st
        // publish drops whatever was added first. Each removal copies the backing array.
        while (events.size() > MAX_EVENTS) {
            events.remove(0);
        }
        // Recorded after the event is stored; publish never refuses an event, and isRateLimited
        // only reports on this log.
        recordRateLimit(event.sourceModule());
        // Listeners run synchronously; one that throws is reported on standard error, and the
        // remaining listeners and the returned id are unaffected.
        notifySubscribers(event);
        return event.id();
    }

    private void recordRateLimit(String module) {
        rateLimitLog.computeIfAbsent(module, k -> new CopyOnWriteArrayList<>())
                .add(Instant.now());
    }

    public void subscribe(String moduleId, Consumer<NotificationEvent> listener) {
        if (moduleId == null || moduleId.isBlank()) {
            throw new IllegalArgumentException("moduleId must not be blank");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        subscribers.put(moduleId, listener);
    }

    public void unsubscribe(String moduleId) {
        subscribers.remove(moduleId);
    }

    private void notifySubscribers(NotificationEvent event) {
        for (Consumer<NotificationEvent> subscriber : subscribers.values()) {
            try {
                subscriber.accept(event);
            } catch (Exception e) {
                System.err.println("Notification subscriber error: " + e.getMessage());
            }
        }
    }

    public List<NotificationEvent> getEvents() {
        // Only this query wraps its result as unmodifiable; it is a snapshot that later publishes
        // do not change.
        return Collections.unmodifiableList(events.stream()
                .sorted(Comparator.comparing(NotificationEvent::timestamp).reversed())
                .collect(Collectors.toList()));
    }

    public List<NotificationEvent> getEventsBySeverity(Severity severity) {
        return events.stream()
                .filter(e -> e.severity() == severity)
                .sorted(Comparator.comparing(NotificationEvent::timestamp).reversed())
                .collect(Collectors.toList());
    }

    public List<NotificationEvent> getEventsByCategory(Category category) {
        return events.stream()
                .filter(e -> e.category() == category)
                .sorted(Comparator.comparing(NotificationEvent::timestamp).reversed())
                .collect(Collectors.toList());
    }

    public List<NotificationEvent> getActiveEvents() {
        return events.stream()
                .filter(NotificationEvent::isActive)
                .sorted(Comparator.comparing(NotificationEvent::timestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * The event stays in the list with its dismissed flag set, and isActive is what filters it
     * out.
     */
    public boolean dismissEvent(String eventId) {
        NotificationEvent event = findEvent(eventId);
        if (event != null) {
            event.dismiss();
            return true;
        }
        return false;
    }

    public boolean acknowledgeEvent(String eventId) {
        NotificationEvent event = findEvent(eventId);
        if (event != null) {
            event.acknowledge();
            return true;
        }
        return false;
    }

    /**
     * Acknowledges the event only if one of its actions has the given id; the event is returned
     * either way, or null when the event id is unknown.
     */
    public NotificationEvent executeAction(String eventId, String actionId) {
        NotificationEvent event = findEvent(eventId);
        if (event != null) {
            event.actions().stream()
                    .filter(a -> a.id().equals(actionId))
                    .findFirst()
                    .ifPresent(action -> event.acknowledge());
        }
        return event;
    }

    public void expireOldEvents() {
        // Drops expired events without archiving them anywhere.
        events.removeIf(NotificationEvent::isExpired);
    }

    /**
     * Counts only events still held in the capped list, so once more than 1000 have been published
     * the earliest are missing from the count.
     */
    public int getRecentCount(String module, Duration window) {
        Instant cutoff = Instant.now().minus(window);
        return (int) events.stream()
                .filter(e -> e.sourceModule().equals(module))
                .filter(e -> e.timestamp().isAfter(cutoff))
                .count();
    }

    public boolean isRateLimited(String module) {
        List<Instant> timestamps = rateLimitLog.get(module);
        if (timestamps == null || timestamps.isEmpty()) return false;

        Instant cutoff = Instant.now().minus(RATE_LIMIT_WINDOW);
        // Pruning happens here: times older than one minute are removed before counting.
        timestamps.removeIf(t -> t.isBefore(cutoff));

        // Strictly more than ten, so ten publishes in the last minute give false and the eleventh
        // gives true.
        return timestamps.size() > RATE_LIMIT_MAX;
    }

    public void clearRateLimits() {
        rateLimitLog.clear();
    }

    /**
     * Clears listeners and rate history as well as events.
     */
    public void clear() {
        events.clear();
        subscribers.clear();
        rateLimitLog.clear();
    }

    public int eventCount() {
        return events.size();
    }

    public int subscriberCount() {
        return subscribers.size();
    }

    /**
     * A linear scan; when ids set through the builder repeat, the first one inserted is returned,
     * and null is returned when none matches.
     */
    NotificationEvent findEvent(String eventId) {
        return events.stream()
                .filter(e -> e.id().equals(eventId))
                .findFirst()
                .orElse(null);
    }

    void snoozeEvent(String eventId, Duration duration) {
        NotificationEvent event = findEvent(eventId);
        if (event != null) {
            // Measured from now, so snoozing again replaces the earlier end time.
            event.snooze(Instant.now().plus(duration));
        }
    }

    boolean removeEvent(String eventId) {
        // Removes every event with that id and reports whether any was removed.
        return events.removeIf(e -> e.id().equals(eventId));
    }
}
