/*
 * Feeds push payload maps to NotificationRouter and checks the pending inbox. A payload without id
 * or title still becomes a notification, with a generated non-blank id and the title Notification.
 * A null payload is dropped, which leaves two pending.
 */
package com.mivetix.core.ios;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotificationRouterTest {

    @Test
    void pushInbox() {
        NotificationRouter router = new NotificationRouter();
        router.handleNotificationPayload(Map.of("id", "n1", "title", "Match found", "body", "Join now"));
        router.handleNotificationPayload(Map.of("body", "no id"));
        router.handleNotificationPayload(null);

        assertEquals(2, router.getPendingNotifications().size());
        PushNotification anonymous = router.getPendingNotifications().stream()
                .filter(n -> !n.id().equals("n1")).findFirst().orElseThrow();
        assertEquals("Notification", anonymous.title());
        assertFalse(anonymous.id().isBlank());

        // markDelivered removes n1 from the pending list.
        router.markDelivered("n1");
        assertEquals(1, router.getPendingNotifications().size());
        router.clearAll();
        assertTrue(router.getPendingNotifications().isEmpty());
    }
}
