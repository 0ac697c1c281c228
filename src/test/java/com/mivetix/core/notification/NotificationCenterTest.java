/*
 * Drives NotificationCenter end to end. It covers the publish pipeline with module and category
 * mutes, per-category severity floors, rate limits and the plugin cap. It also covers user actions
 * and the history statuses they leave, history search, filters, stats, retention and size cap,
 * channel routing past a failing handler, timer-driven expiry and the sliding-window RateLimiter.
 * publish and its helpers return the new event id, or an empty string when the event is
 * suppressed. Each test gets its own center, which is shut down after the test.
 */
package com.mivetix.core.notification;

import com.mivetix.core.notification.NotificationEventBus.Category;
import com.mivetix.core.notification.NotificationEventBus.Severity;
import com.mivetix.core.notification.NotificationFilterEngine.FilterCriteria;
import com.mivetix.core.notification.NotificationHistory.HistoryStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotificationCenterTest {

    private final NotificationCenter center = new NotificationCenter();

    @AfterEach
    void stop() {
        center.shutdown();
    }

    /**
     * Counts how many publishes returned an id, meaning they were not suppressed.
     */
    private int publishMany(Category category, int times) {
        int delivered = 0;
        for (int i = 0; i < times; i++) {
            if (!center.publish(Severity.NORMAL, category, "t" + i, "m").isEmpty()) delivered++;
        }
        return delivered;
    }

    @Test
    void publishPipelineFiltersAndLimits() {
        List<String> received = new ArrayList<>();
        center.eventBus().subscribe("ui", e -> received.add(e.title()));

        center.muteModule("SYSTEM");
        // info publishes under the SYSTEM module, so muting SYSTEM suppresses it.
        assertEquals("", center.info("muted", "m"));
        center.unmuteModule("system");
        center.muteCategory(Category.SOCIAL);
        assertEquals("", center.publish(Severity.CRITICAL, Category.SOCIAL, "muted", "m"));
        center.setCategoryPreference(CategoryPreference.defaults(Category.SECURITY).withMinSeverity(Severity.HIGH));
        // With a HIGH floor, NORMAL is suppressed and ERROR gets through.
        assertEquals("", center.publish(Severity.NORMAL, Category.SECURITY, "low", "m"));
        assertFalse(center.publish(Severity.ERROR, Category.SECURITY, "high", "m").isEmpty());

        center.setCategoryPreference(CategoryPreference.defaults(Category.GAMEPLAY).withRateLimit(3));
        // A limit of 3 lets 3 of 5 through, and a limit of 0 still lets one of 10 through.
        assertEquals(3, publishMany(Category.GAMEPLAY, 5));
        center.setCategoryPreference(CategoryPreference.defaults(Category.AI).withRateLimit(0));
        assertEquals(1, publishMany(Category.AI, 10));

        int plugin = 0;
        for (int i = 0; i < 35; i++) {
            if (!center.publishPluginNotification("Maps", Severity.NORMAL, "p", "m").isEmpty()) plugin++;
        }
        // Plugin notifications are capped at 30 of the 35.
        assertEquals(30, plugin);
        // The delivery order is the SECURITY event, then three GAMEPLAY events, then the first AI
        // event.
        assertEquals(List.of("high", "t0", "t1", "t2", "t0"), received.subList(0, 5));
        // Three single suppressions (muted module, muted category, severity floor) plus 2
        // GAMEPLAY, 9 AI and 5 plugin drops give 19.
        assertEquals(3 + 2 + 9 + 5, center.suppressedCount());
    }

    @Test
    void actionsLeaveHistoryStatuses() {
        String dismissed = center.warn("Disk", "almost full");
        String snoozed = center.info("Snooze", "later");
        String retried = center.error("Upload", "failed");
        String opened = center.info("Module", "open");

        assertTrue(center.dismiss(dismissed));
        assertTrue(center.snooze(snoozed, Duration.ofMinutes(5)));
        // Retry and openModule acknowledge the event and store the action text.
        center.retry(retried);
        center.openModule(opened, "maps");
        assertFalse(center.dismiss("unknown"));
        assertNull(center.copyDetails("unknown"));

        String details = center.copyDetails(retried);
        // error publishes at CRITICAL, and the copied details hold the title, the severity and the
        // id.
        assertTrue(details.contains("Upload") && details.contains("CRITICAL") && details.contains(retried));
        assertTrue(center.viewLog(retried).contains("CRITICAL system/SYSTEM: Upload - failed"));

        List<NotificationHistory.HistoryEntry> history = center.getHistory(10);
        // History is newest first: the opened and retried events acknowledged, then the snoozed
        // one, then the dismissed one.
        assertEquals(List.of(HistoryStatus.ACKNOWLEDGED, HistoryStatus.ACKNOWLEDGED, HistoryStatus.SNOOZED, HistoryStatus.DISMISSED),
                history.stream().map(NotificationHistory.HistoryEntry::status).toList());
        assertEquals("open_module:maps", history.get(0).userAction());
        assertEquals("retry", history.get(1).userAction());
        // Only the snoozed event stays active, and the others leave the bus.
        assertEquals(List.of(snoozed), center.getActive().stream().map(NotificationEventBus.NotificationEvent::id).toList());

        center.clearAll();
        assertEquals(0, center.historyCount());
        assertEquals(0, center.eventBus().eventCount());
    }

    @Test
    void historySearchFilterStatsRetentionAndCap(@TempDir Path dir) throws Exception {
        // There are two dismissed entries, one from plugin Maps at HIGH, plus an entry archived
        // directly with a timestamp two hours old.
        center.dismiss(center.publishPluginNotification("Maps", Severity.HIGH, "Route", "found"));
        center.dismiss(center.info("Hello", "world"));
        NotificationEventBus.NotificationEvent old = NotificationEventBus.NotificationEvent.builder()
                .title("Old").severity(Severity.LOW).timestamp(Instant.now().minus(Duration.ofHours(2))).build();
        center.history().archive(old, HistoryStatus.ACTIVE, null);

        // The term maps matches only the Maps plugin entry.
        assertEquals(List.of("Route"), center.search("maps").stream().map(NotificationHistory.HistoryEntry::title).toList());
        assertEquals(1, center.getFilteredHistory(new FilterCriteria(Severity.HIGH, null, "", false, null, null)).size());
        assertEquals(1, center.getFilteredHistory(new FilterCriteria(null, Category.SYSTEM, null, true, null, null)).size());
        // The global filter applies when getFilteredHistory is called without criteria.
        center.filterEngine().setGlobalFilter(new FilterCriteria(null, null, "maps", false, null, null));
        assertEquals("Route", center.getFilteredHistory().get(0).title());
        assertEquals(1, center.getStats().get(Severity.LOW));

        Path file = dir.resolve("history/export.json");
        // The export runs before the purge, so the file still holds the old entry.
        center.history().exportHistory(file);
        center.setHistoryRetention(Duration.ofHours(1));
        // A one-hour retention purges only the two-hour-old entry.
        assertEquals(1, center.purgeExpiredHistory());
        center.setMaxHistoryEntries(2);
        // Whatever the import brings, the cap of 2 bounds the history.
        center.history().importHistory(file);
        assertEquals(2, center.historyCount());
    }

    @Test
    void routingCountsDeliveriesPastAFailingHandler() {
        List<String> overlay = new ArrayList<>();
        // The CHAT handler always throws, yet OVERLAY still receives both events and the CHAT
        // attempts are still counted.
        center.registerChannelHandler(NotificationChannel.CHAT, e -> { throw new IllegalStateException("chat down"); });
        center.registerChannelHandler(NotificationChannel.OVERLAY, e -> overlay.add(e.title()));
        center.setCategoryPreference(CategoryPreference.defaults(Category.SOCIAL)
                .withChannels(Set.of(NotificationChannel.CHAT, NotificationChannel.OVERLAY)));

        center.publish(Severity.NORMAL, Category.SOCIAL, "Friend online", "m");
        // The SOCIAL event goes only to CHAT and OVERLAY, so the single SOUND and LOG deliveries
        // come from this critical SYSTEM event.
        center.publish(NotificationPriority.CRITICAL, Category.SYSTEM, "Crash", "m");

        assertEquals(List.of("Friend online", "Crash"), overlay);
        assertEquals(Map.of(NotificationChannel.CHAT, 2, NotificationChannel.OVERLAY, 2,
                NotificationChannel.SOUND, 1, NotificationChannel.LOG, 1), center.router().deliveryCounts());
    }

    @Test
    void expiredEventsArchivedByTheCentersTimer() throws Exception {
        NotificationEventBus.NotificationEvent event = NotificationEventBus.NotificationEvent.builder()
                .title("Brief").expirationPolicy(NotificationEventBus.ExpirationPolicy.DURATION)
                .expiresAt(Instant.now().minusMillis(1)).build();
        center.eventBus().publish(event);

        // Expiry is handled by the center's timer, not on publish, so the test polls for up to 15
        // seconds.
        long deadline = System.currentTimeMillis() + 15_000;
        while (center.historyCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(HistoryStatus.EXPIRED, center.getHistory(1).get(0).status());
        // The timer archives the event with status EXPIRED and action auto, and removes it from
        // the bus.
        assertEquals("auto", center.getHistory(1).get(0).userAction());
        assertNull(center.eventBus().findEvent(event.id()));
    }

    @Test
    void slidingWindowRateLimiter() throws Exception {
        // Allows two acquisitions per key within any 200 ms window.
        RateLimiter limiter = new RateLimiter(2, Duration.ofMillis(200));
        assertTrue(limiter.tryAcquire("a"));
        assertTrue(limiter.tryAcquire("a"));
        assertFalse(limiter.tryAcquire("a"));
        // Keys are counted separately, so b still gets through.
        assertTrue(limiter.tryAcquire("b"));
        assertTrue(limiter.isLimited("a"));
        // After 250 ms both acquisitions have left the window, which frees a.
        Thread.sleep(250);
        assertEquals(0, limiter.count("a"));
        assertTrue(limiter.tryAcquire("a"));
    }
}
