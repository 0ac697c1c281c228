/*
 * Accepts notifications from system code and plugins, decides whether each may be delivered, and
 * passes accepted ones to the event bus and the channel router. publishInternal is the single gate
 * for every publish path: the module mute set, the category preference, a per-category limiter
 * rebuilt when the preference limit changes, and, for plugins only, a shared limiter keyed per
 * module. Every rejection increments suppressedCount and returns an empty id. A daemon scheduler
 * moves expired bus events into history every ten seconds until shutdown is called. The remaining
 * methods delegate to the history, filter, action handler, preference and router components built
 * in the constructor.
 */
package com.mivetix.core.notification;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Fachada central do sistema de notificação avançado.
 *
 * <p>Integra {@link NotificationEventBus}, {@link NotificationHistory},
 * {@link NotificationFilterEngine}, {@link NotificationActionHandler},
 * {@link PreferenceEvaluator}, {@link RateLimiter} e {@link NotificationRouter}
 * em uma interface única e coerente.</p>
 *
 * <p>Para integrar com o sistema global do cliente, publicar eventos importantes
 * via {@link #publish} e {@link #publishPluginNotification}.</p>
 */
public class NotificationCenter {

    private static final Logger log = LoggerFactory.getLogger(NotificationCenter.class);

    private final NotificationEventBus eventBus;
    private final NotificationHistory history;
    private final NotificationFilterEngine filterEngine;
    private final NotificationActionHandler actionHandler;
    private final PreferenceEvaluator preferenceEvaluator;
    private final RateLimiter rateLimiter;
    private final NotificationRouter router;

    /**
     * Module ids are stored lowercased, so mute, unmute and the publish check ignore case;
     * "Plugin" and "plugin" are the same entry.
     */
    private final Set<String> mutedModules = ConcurrentHashMap.newKeySet();
    /**
     * One limiter per category, keyed by the enum constant's name and replaced whenever that
     * category's preference limit changes.
     */
    private final Map<String, RateLimiter> categoryLimiters = new ConcurrentHashMap<>();

    /**
     * Counts every publish turned away by a mute, a preference or a limiter, on all paths, and is
     * never reset.
     */
    private final AtomicLong suppressedCount = new AtomicLong();

    private final ScheduledExecutorService autoDismissExecutor;
    private volatile ScheduledFuture<?> autoDismissFuture;
    /**
     * Cleared by shutdown, so a sweep the scheduler still starts returns without doing anything.
     */
    private volatile boolean running = true;

    public NotificationCenter() {
        this.eventBus = new NotificationEventBus();
        this.history = new NotificationHistory();
        this.filterEngine = new NotificationFilterEngine();
        // The action handler gets the same bus, history and filter instances, so the dismissals
        // and snoozes it performs show up through this class's getters.
        this.actionHandler = new NotificationActionHandler(eventBus, history, filterEngine);
        this.preferenceEvaluator = new PreferenceEvaluator();
        // Used only on the plugin path, where it is called with a "module:<id>" key; system
        // publishes never reach it.
        this.rateLimiter = new RateLimiter(30, Duration.ofMinutes(1));
        this.router = new NotificationRouter();

        // A daemon thread, so a missing shutdown call does not keep the JVM alive.
        this.autoDismissExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "notification-autodismiss");
            t.setDaemon(true);
            return t;
        });
        startAutoDismiss();
    }

    private void startAutoDismiss() {
        // The first sweep runs after ten seconds, then every ten seconds.
        autoDismissFuture = autoDismissExecutor.scheduleAtFixedRate(
                this::checkExpiredEvents, 10, 10, TimeUnit.SECONDS
        );
    }

    private void checkExpiredEvents() {
        if (!running) return;
        // The catch matters because an exception escaping a scheduleAtFixedRate task cancels all
        // later runs.
        try {
            // Events built in publishInternal keep the builder's NEVER expiration policy, so this
            // sweep only finds events that other callers put on the bus with a different policy.
            List<NotificationEventBus.NotificationEvent> expired = eventBus.getEvents().stream()
                    .filter(NotificationEventBus.NotificationEvent::isExpired)
                    .collect(Collectors.toList());
            // Each expired event is archived as EXPIRED with "auto" before it is removed, so it
            // leaves the bus but stays searchable in history.
            for (NotificationEventBus.NotificationEvent event : expired) {
                history.archive(event, NotificationHistory.HistoryStatus.EXPIRED, "auto");
                eventBus.removeEvent(event.id());
            }
        } catch (Exception e) {
            log.error("Auto-dismiss error: {}", e.getMessage());
        }
    }

    public String publish(NotificationEventBus.Severity severity,
                            NotificationEventBus.Category category,
                            String title, String message) {
        return publishInternal("system", null, severity, null, category, title, message, null);
    }

    public String publish(NotificationPriority priority,
                            NotificationEventBus.Category category,
                            String title, String message) {
        // A null priority falls back to INFO, and the event's severity is then taken from the
        // priority instead of being passed separately.
        NotificationPriority effective = priority != null ? priority : NotificationPriority.INFO;
        return publishInternal("system", null, effective.severity(), effective,
                category, title, message, null);
    }

    public String publishWithAction(NotificationEventBus.Severity severity,
                                      NotificationEventBus.Category category,
                                      String title, String message,
                                      List<NotificationEventBus.NotificationAction> actions) {
        return publishInternal("system", null, severity, null, category, title, message, actions);
    }

    private String publishInternal(String sourceModule, String moduleKey,
                                    NotificationEventBus.Severity severity,
                                    NotificationPriority explicitPriority,
                                    NotificationEventBus.Category category,
                                    String title, String message,
                                    List<NotificationEventBus.NotificationAction> actions) {
        // A null or blank source module is treated as "system", which is also the value every
        // public publish overload passes.
        String module = sourceModule != null && !sourceModule.isBlank() ? sourceModule : "system";

        // Muted modules are checked before the event is built; the empty string returned here and
        // below means the notification was not delivered.
        if (mutedModules.contains(module.toLowerCase())) {
            suppressedCount.incrementAndGet();
            return "";
        }

        NotificationEventBus.NotificationEvent event = NotificationEventBus.NotificationEvent.builder()
                .sourceModule(module)
                .severity(severity)
                .priority(explicitPriority)
                .category(category != null ? category : NotificationEventBus.Category.SYSTEM)
                .title(title)
                .message(message)
                .actions(actions != null ? actions : List.of())
                .build();

        // The category preference, such as a muted category, is the second gate.
        if (!preferenceEvaluator.shouldDeliver(event)) {
            suppressedCount.incrementAndGet();
            return "";
        }

        // Per-category rate limit using the category's preference limit
        int categoryLimit = preferenceEvaluator.rateLimitFor(event.category());
        // Math.max(1, …) turns a preference limit of 0 or below into a limiter built with 1.
        // compute keeps the stored limiter while its maxEvents matches and builds a fresh one
        // otherwise, so a limit that stays at 20 reuses the same instance, while a change to 50
        // replaces it and the old instance's state is dropped.
        RateLimiter categoryLimiter = categoryLimiters.compute(
                event.category().name(),
                (key, existing) -> existing != null && existing.maxEvents() == Math.max(1, categoryLimit)
                        ? existing
                        : new RateLimiter(Math.max(1, categoryLimit), Duration.ofMinutes(1))
        );
        // The category name is also the key passed inside that limiter, since each category has
        // its own instance.
        if (!categoryLimiter.tryAcquire(event.category().name())) {
            suppressedCount.incrementAndGet();
            log.debug("Notification rate limited for category {}", event.category());
            return "";
        }

        // Per-module global rate limit (only when a module key is provided)
        if (moduleKey != null && !moduleKey.isBlank()) {
            // Only publishPluginNotification supplies a module key, and by this point the category
            // check has already run for that event.
            if (!rateLimiter.tryAcquire(moduleKey)) {
                suppressedCount.incrementAndGet();
                return "";
            }
        }

        // Publishing on the bus also records the source module in the bus's own rate log and runs
        // its subscribers before the router sees the event.
        String id = eventBus.publish(event);
        // Channels come from the category preference and the event's priority, which the event
        // derives from its severity when none was given.
        router.route(event, preferenceEvaluator.channelsFor(event.category(), event.priority()));
        return id;
    }

    public List<NotificationEventBus.NotificationEvent> getActive() {
        return eventBus.getActiveEvents();
    }

    public List<NotificationHistory.HistoryEntry> getHistory(int limit) {
        return history.getRecent(limit);
    }

    public boolean dismiss(String eventId) {
        return actionHandler.handleDismiss(eventId);
    }

    public boolean snooze(String eventId, Duration duration) {
        return actionHandler.handleSnooze(eventId, duration);
    }

    public List<NotificationHistory.HistoryEntry> search(String query) {
        return history.searchHistory(query);
    }

    public List<NotificationHistory.HistoryEntry> getFilteredHistory(NotificationFilterEngine.FilterCriteria criteria) {
        // Filtering sees only what getRecent(500) returns, so entries outside that window never
        // match, even if they meet the criteria.
        List<NotificationHistory.HistoryEntry> allEntries = history.getRecent(500);
        return filterEngine.applyFilter(allEntries, criteria);
    }

    public List<NotificationHistory.HistoryEntry> getFilteredHistory() {
        List<NotificationHistory.HistoryEntry> allEntries = history.getRecent(500);
        return filterEngine.applyFilter(allEntries, filterEngine.getGlobalFilter());
    }

    public void clearAll() {
        // Dismiss every stored event through the action handler before clearing
        List<NotificationEventBus.NotificationEvent> events = eventBus.getEvents();
        for (NotificationEventBus.NotificationEvent event : events) {
            actionHandler.handleDismiss(event.id());
        }
        history.clearHistory();
        // Clearing the bus also removes all subscribers and the per-module rate log, so listeners
        // must subscribe again after clearAll.
        eventBus.clear();
    }

    public void muteModule(String moduleId) {
        if (moduleId != null && !moduleId.isBlank()) {
            mutedModules.add(moduleId.toLowerCase());
        }
    }

    public void unmuteModule(String moduleId) {
        if (moduleId != null && !moduleId.isBlank()) {
            mutedModules.remove(moduleId.toLowerCase());
        }
    }

    public boolean isModuleMuted(String moduleId) {
        return moduleId != null && !moduleId.isBlank() && mutedModules.contains(moduleId.toLowerCase());
    }

    public String publishPluginNotification(String pluginId,
                                              NotificationEventBus.Severity severity,
                                              String title, String message) {
        // The plugin id becomes the source module that mutes are checked against and, lowercased,
        // the "module:<id>" key for the shared limiter.
        if (pluginId == null || pluginId.isBlank()) {
            throw new IllegalArgumentException("pluginId must not be blank");
        }
        return publishInternal(pluginId, "module:" + pluginId.toLowerCase(),
                severity, null,
                NotificationEventBus.Category.PLUGIN, title, message, null);
    }

    /**
     * The four shortcuts publish in SYSTEM with no explicit priority: info uses NORMAL, warn HIGH,
     * error CRITICAL and success LOW, and the event derives its priority from that severity.
     */
    public String info(String title, String message) {
        return publish(NotificationEventBus.Severity.NORMAL,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    public String warn(String title, String message) {
        return publish(NotificationEventBus.Severity.HIGH,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    public String error(String title, String message) {
        return publish(NotificationEventBus.Severity.CRITICAL,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    public String success(String title, String message) {
        return publish(NotificationEventBus.Severity.LOW,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    public String copyDetails(String eventId) {
        return actionHandler.handleCopyDetails(eventId);
    }

    public String viewLog(String eventId) {
        return actionHandler.handleViewLog(eventId);
    }

    public void retry(String eventId) {
        actionHandler.handleRetry(eventId);
    }

    public void openModule(String eventId, String moduleId) {
        actionHandler.handleOpenModule(eventId, moduleId);
    }

    /**
     * These expose the raw components; publishing directly to eventBus() skips every gate in
     * publishInternal and the router.
     */
    public NotificationEventBus eventBus() { return eventBus; }
    public NotificationHistory history() { return history; }
    public NotificationFilterEngine filterEngine() { return filterEngine; }
    public NotificationActionHandler actionHandler() { return actionHandler; }
    public PreferenceEvaluator preferenceEvaluator() { return preferenceEvaluator; }
    public RateLimiter rateLimiter() { return rateLimiter; }
    public NotificationRouter router() { return router; }

    public void registerChannelHandler(NotificationChannel channel,
                                        Consumer<NotificationEventBus.NotificationEvent> handler) {
        router.registerHandler(channel, handler);
    }

    public void setCategoryPreference(CategoryPreference preference) {
        preferenceEvaluator.setPreference(preference);
    }

    public CategoryPreference getCategoryPreference(NotificationEventBus.Category category) {
        return preferenceEvaluator.preference(category);
    }

    public void muteCategory(NotificationEventBus.Category category) {
        preferenceEvaluator.muteCategory(category);
    }

    public void unmuteCategory(NotificationEventBus.Category category) {
        preferenceEvaluator.unmuteCategory(category);
    }

    public boolean isCategoryMuted(NotificationEventBus.Category category) {
        return preferenceEvaluator.isCategoryMuted(category);
    }

    public long suppressedCount() { return suppressedCount.get(); }

    public void setMaxHistoryEntries(int maxEntries) {
        history.setMaxEntries(maxEntries);
    }

    public void setHistoryRetention(Duration retention) {
        history.setRetention(retention);
    }

    public int purgeExpiredHistory() {
        return history.purgeExpired();
    }

    public Map<NotificationEventBus.Severity, Integer> getStats() {
        return history.getHistoryStats();
    }

    public int activeCount() { return eventBus.getActiveEvents().size(); }
    public int historyCount() { return history.size(); }
    /**
     * Reads the bus's own per-module log, which reports more than ten publishes per minute and is
     * keyed by source module, not by the "module:" key the center's limiter uses.
     */
    public boolean isRateLimited(String module) { return eventBus.isRateLimited(module); }

    public void shutdown() {
        // Set first, so a sweep started during shutdown exits at once.
        running = false;
        // cancel(false) lets a sweep that is already running finish instead of interrupting it.
        if (autoDismissFuture != null) autoDismissFuture.cancel(false);
        autoDismissExecutor.shutdown();
        try {
            // Waits up to five seconds for the thread to stop, then forces termination.
            if (!autoDismissExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                autoDismissExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            autoDismissExecutor.shutdownNow();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
