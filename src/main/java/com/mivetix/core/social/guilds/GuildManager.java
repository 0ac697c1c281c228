/*
 * Coordinates the guild lifecycle on top of a GuildStore, which holds all guild records, members
 * and invitations; the manager keeps no state of its own. Invitations become membership only
 * through acceptInvitation, which reuses addMember's checks. Role, invitation and settings changes
 * build a changed record and write it back through the same add calls used for new entries.
 */
package com.mivetix.core.social.guilds;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Manages guild creation, membership, and invitations.
 * 
 * Handles the full lifecycle of guilds: creation, member management,
 * role assignment, invitations, and disbandment.
 */
public class GuildManager {

    private static final Logger log = LoggerFactory.getLogger(GuildManager.class);

    private final GuildStore store;

    public GuildManager(GuildStore store) {
        this.store = store;
    }

    /**
     * Creates a new guild with the given player as owner.
     */
    public GuildRecord createGuild(String name, String description, String ownerUuid, String ownerName, GuildVisibility visibility) {
        String guildId = UUID.randomUUID().toString();
        // addMember compares the store's member count against this cap of 50.
        GuildRecord guild = new GuildRecord(
            guildId,
            name,
            description,
            ownerUuid,
            visibility,
            50, // default max members
            Instant.now(),
            Instant.now()
        );

        store.add(guild);
        // The owner is stored with role OWNER straight through the store, so no capacity or
        // duplicate check runs for it.
        store.addMember(guildId, new GuildMember(ownerUuid, ownerName, GuildRole.OWNER, System.currentTimeMillis()));

        log.info("Guild created: {} by {}", name, ownerName);
        return guild;
    }

    /**
     * Disbands a guild.
     */
    public void disbandGuild(String guildId) {
        // An unknown id does nothing and logs nothing.
        store.get(guildId).ifPresent(guild -> {
            store.remove(guildId);
            log.info("Guild disbanded: {}", guild.name());
        });
    }

    /**
     * Adds a member to a guild.
     */
    public boolean addMember(String guildId, String playerUuid, String playerName) {
        // Returns false for an unknown guild, a full guild or an existing member alike, so callers
        // cannot tell these cases apart.
        GuildRecord guild = store.get(guildId).orElse(null);
        if (guild == null) return false;

        // With the cap of 50, a guild the store counts at 50 rejects the next player; this check
        // runs first, so an existing member of a full guild is refused here too.
        if (store.memberCount(guildId) >= guild.maxMembers()) {
            return false; // guild full
        }

        if (store.getMember(guildId, playerUuid).isPresent()) {
            return false; // already a member
        }

        store.addMember(guildId, new GuildMember(playerUuid, playerName, GuildRole.MEMBER, System.currentTimeMillis()));
        log.info("Member added to guild {}: {}", guild.name(), playerName);
        return true;
    }

    /**
     * Removes a member from a guild.
     */
    public void removeMember(String guildId, String playerUuid) {
        // Runs and logs whether or not the player was a member.
        store.removeMember(guildId, playerUuid);
        log.info("Member removed from guild: {}", playerUuid);
    }

    /**
     * Changes a member's role.
     */
    public void setMemberRole(String guildId, String playerUuid, GuildRole newRole) {
        // Non-members are skipped; for a member, the record with the new role goes back through
        // store.addMember.
        store.getMember(guildId, playerUuid).ifPresent(member -> {
            store.addMember(guildId, member.withRole(newRole));
            log.info("Member role updated: {} -> {}", playerUuid, newRole);
        });
    }

    /**
     * Sends an invitation to a player.
     */
    public GuildInvitation sendInvitation(String guildId, String fromUuid, String toUuid) {
        // Stored without looking up the guild or players; capacity and membership are checked only
        // when acceptInvitation calls addMember.
        GuildInvitation invitation = new GuildInvitation(
            UUID.randomUUID().toString(),
            guildId,
            fromUuid,
            toUuid,
            Instant.now(),
            false
        );

        store.addInvitation(invitation);
        log.info("Invitation sent to {} for guild {}", toUuid, guildId);
        return invitation;
    }

    /**
     * Accepts an invitation and joins the guild.
     */
    public void acceptInvitation(String guildId, String playerUuid, String playerName) {
        List<GuildInvitation> invitations = store.getInvitations(guildId);
        // Takes the first invitation for this player that is neither accepted nor expired; with
        // none, nothing happens and nothing is reported.
        invitations.stream()
            .filter(inv -> inv.targetUserId().equals(playerUuid) && !inv.accepted() && !inv.isExpired())
            .findFirst()
            .ifPresent(inv -> {
                // The invitation is marked accepted only if joining succeeds, keeping its id and
                // createdAt, so one refused for a full guild stays open.
                if (addMember(guildId, playerUuid, playerName)) {
                    store.addInvitation(new GuildInvitation(inv.id(), inv.guildId(), inv.inviterUserId(),
                            inv.targetUserId(), inv.createdAt(), true));
                    log.info("Invitation accepted: {} joined guild {}", playerName, guildId);
                }
            });
    }

    /**
     * Updates guild settings (name, description, visibility).
     */
    public void updateGuild(String guildId, String name, String description, GuildVisibility visibility) {
        store.get(guildId).ifPresent(guild -> {
            // Null arguments keep the current value, so passing only a name leaves description and
            // visibility unchanged.
            GuildRecord updated = guild;
            if (name != null) updated = updated.withName(name);
            if (description != null) updated = updated.withDescription(description);
            if (visibility != null) updated = updated.withVisibility(visibility);
            store.add(updated);
        });
    }

    /**
     * Gets a list of all guilds.
     */
    public List<GuildRecord> listGuilds() {
        return store.getAll();
    }

    /**
     * Gets guild member count.
     */
    public int memberCount(String guildId) {
        return store.memberCount(guildId);
    }

    /**
     * Gets all members of a guild.
     */
    public List<GuildMember> listMembers(String guildId) {
        return store.getMembers(guildId);
    }
}
