/*
 * One received push notification with its payload and arrival time.
 */
package com.mivetix.core.ios;

import java.util.Map;

public record PushNotification(String id, String title, String body, Map<String, String> payload, long receivedAt) {}
