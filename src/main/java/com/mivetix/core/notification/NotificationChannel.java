/*
 * Maps a notification priority to the default set of channels it is delivered on.
 */
package com.mivetix.core.notification;

import java.util.EnumSet;
import java.util.Set;

/**
 * Canais de entrega de notificação suportados pelo pipeline despachador.
 */
public enum NotificationChannel {
    CHAT,
    OVERLAY,
    SOUND,
    LOG;

    public static Set<NotificationChannel> defaultsFor(NotificationPriority priority) {
        // Null counts as INFO and gets only LOG, while CRITICAL gets all four channels. The switch
        // has no default, so every priority constant must be listed in it.
        NotificationPriority effective = priority != null ? priority : NotificationPriority.INFO;
        return switch (effective) {
            case CRITICAL -> EnumSet.allOf(NotificationChannel.class);
            case ERROR -> EnumSet.of(CHAT, SOUND, LOG);
            case WARNING -> EnumSet.of(OVERLAY, LOG);
            case SUCCESS -> EnumSet.of(CHAT);
            case INFO -> EnumSet.of(LOG);
        };
    }
}
