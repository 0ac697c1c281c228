/*
 * A guild invitation from one user to another, with its creation time and accepted flag.
 */
package com.mivetix.core.social.guilds;

import java.time.Duration;
import java.time.Instant;

public record GuildInvitation(String id, String guildId, String inviterUserId, String targetUserId,
                              Instant createdAt, boolean accepted) {

    /** How long an invitation stays open after it is sent. */
    private static final Duration LIFETIME = Duration.ofDays(7);

    public boolean isExpired() {
        // Expired only once the current time is strictly past createdAt plus seven days; the
        // accepted flag is not consulted.
        return Instant.now().isAfter(createdAt.plus(LIFETIME));
    }
}
