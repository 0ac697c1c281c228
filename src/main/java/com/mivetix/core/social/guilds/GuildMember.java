/*
 * A guild member's identity, role and join time; withRole copies the member with a different role.
 */
package com.mivetix.core.social.guilds;

public record GuildMember(String playerUuid, String playerName, GuildRole role, long joinedAtMillis) {

    public GuildMember withRole(GuildRole newRole) {
        return new GuildMember(playerUuid, playerName, newRole, joinedAtMillis);
    }
}
