/*
 * Holds guilds by id, members by guild id and then player uuid, and invitations by id, in three
 * insertion-ordered maps. Every method is synchronized on the store, and list results are copies,
 * so callers can iterate them while the store changes.
 */
package com.mivetix.core.social.guilds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * In-memory, thread-safe store of guilds, their members and their invitations.
 */
public class GuildStore {

    private final Map<String, GuildRecord> guilds = new LinkedHashMap<>();
    /**
     * Member maps exist independently of guild records: addMember does not require the guild to be
     * stored, and remove drops the guild's whole inner map.
     */
    private final Map<String, Map<String, GuildMember>> members = new LinkedHashMap<>();
    private final Map<String, GuildInvitation> invitations = new LinkedHashMap<>();

    /** Stores the guild, replacing one with the same id. */
    public synchronized void add(GuildRecord guild) {
        guilds.put(guild.id(), guild);
    }

    public synchronized Optional<GuildRecord> get(String guildId) {
        return Optional.ofNullable(guilds.get(guildId));
    }

    /** Removes the guild with its members and invitations. */
    public synchronized void remove(String guildId) {
        guilds.remove(guildId);
        members.remove(guildId);
        // Invitations are keyed by their own id, so the guild's invitations are found by scanning
        // every invitation.
        invitations.values().removeIf(inv -> inv.guildId().equals(guildId));
    }

    public synchronized List<GuildRecord> getAll() {
        return List.copyOf(guilds.values());
    }

    /** Stores the member, replacing one with the same player uuid. */
    public synchronized void addMember(String guildId, GuildMember member) {
        members.computeIfAbsent(guildId, id -> new LinkedHashMap<>()).put(member.playerUuid(), member);
    }

    public synchronized Optional<GuildMember> getMember(String guildId, String playerUuid) {
        return Optional.ofNullable(members.getOrDefault(guildId, Map.of()).get(playerUuid));
    }

    public synchronized void removeMember(String guildId, String playerUuid) {
        Map<String, GuildMember> guildMembers = members.get(guildId);
        if (guildMembers != null) {
            // An emptied inner map stays in place, and memberCount and getMembers then report 0
            // and an empty list.
            guildMembers.remove(playerUuid);
        }
    }

    public synchronized int memberCount(String guildId) {
        return members.getOrDefault(guildId, Map.of()).size();
    }

    public synchronized List<GuildMember> getMembers(String guildId) {
        return List.copyOf(members.getOrDefault(guildId, Map.of()).values());
    }

    /** Stores the invitation, replacing one with the same id. */
    public synchronized void addInvitation(GuildInvitation invitation) {
        invitations.put(invitation.id(), invitation);
    }

    /**
     * Returns every stored invitation of the guild in insertion order, accepted and expired ones
     * included.
     */
    public synchronized List<GuildInvitation> getInvitations(String guildId) {
        List<GuildInvitation> result = new ArrayList<>();
        for (GuildInvitation invitation : invitations.values()) {
            if (invitation.guildId().equals(guildId)) {
                result.add(invitation);
            }
        }
        return result;
    }
}
