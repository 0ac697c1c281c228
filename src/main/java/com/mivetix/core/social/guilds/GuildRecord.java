/*
 * An immutable guild record; each with-method returns a copy with one field changed.
 */
package com.mivetix.core.social.guilds;

import java.time.Instant;

public record GuildRecord(String id, String name, String description, String ownerUuid,
                          GuildVisibility visibility, int maxMembers, Instant createdAt, Instant updatedAt) {

    public GuildRecord withName(String newName) {
        // Stamps updatedAt with the current time and keeps createdAt, so every call counts as an
        // update even when the value is unchanged.
        return new GuildRecord(id, newName, description, ownerUuid, visibility, maxMembers, createdAt, Instant.now());
    }

    public GuildRecord withDescription(String newDescription) {
        return new GuildRecord(id, name, newDescription, ownerUuid, visibility, maxMembers, createdAt, Instant.now());
    }

    public GuildRecord withVisibility(GuildVisibility newVisibility) {
        return new GuildRecord(id, name, description, ownerUuid, newVisibility, maxMembers, createdAt, Instant.now());
    }
}
