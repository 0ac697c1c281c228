/*
 * Holds incoming push notification payloads in a pending map keyed by notification id until
 * markDelivered or clearAll removes them. A separate enabled setting is kept in an AtomicBoolean
 * and exposed through its getter and setter.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Routes incoming push notification payloads inside a MiveTix session.
 *
 * <p>Handled payloads are queued as pending notifications until they are
 * marked delivered or cleared.
 */
public class NotificationRouter {

    private static final Logger log = LoggerFactory.getLogger(NotificationRouter.class);

    private final ConcurrentHashMap<String, PushNotification> pending = new ConcurrentHashMap<>();
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    /** Register the device for push notifications. */
    public void registerForPush(String deviceToken) {
        // A null token is ignored, and the token itself is never written to the log.
        if (deviceToken == null) return;
        log.debug("Registered for push notification (device token redacted)");
    }

    public void handleNotificationPayload(Map<String, String> payload) {
        if (payload == null) return;
        // A payload without an id gets a random UUID, so it always gets its own entry; a payload
        // reusing an id replaces the earlier pending one. Title falls back to "Notification" and
        // body to an empty string.
        String id = payload.getOrDefault("id", UUID.randomUUID().toString());
        String title = payload.getOrDefault("title", "Notification");
        String body = payload.getOrDefault("body", "");
        // The whole payload map is kept with the arrival time in epoch milliseconds.
        PushNotification notification = new PushNotification(
                id, title, body, payload, System.currentTimeMillis());
        pending.put(id, notification);
        log.debug("Notification handled: {}", id);
    }

    public List<PushNotification> getPendingNotifications() {
        // Returns an unmodifiable copy, so callers cannot change the pending map through it; order
        // follows the map's iteration, not arrival.
        return List.copyOf(pending.values());
    }

    public void markDelivered(String notificationId) {
        // Null is skipped because ConcurrentHashMap.remove throws on a null key.
        if (notificationId != null) pending.remove(notificationId);
    }

    public void clearAll() {
        pending.clear();
    }

    public boolean areNotificationsEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }
}
