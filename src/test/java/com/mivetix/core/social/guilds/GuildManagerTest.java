/*
 * Exercises GuildManager against a GuildStore the test also holds, so assertions can read members
 * and invitations straight from the store after manager calls. The tests cover membership changes,
 * updates that leave null fields alone, disbanding, the member cap, and invitations that admit
 * only once, never after they have aged and never into a full guild.
 */
package com.mivetix.core.social.guilds;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuildManagerTest {

    private final GuildStore store = new GuildStore();
    /**
     * JUnit 5 builds a new test instance per method, so every test starts with an empty store
     * paired with its own manager.
     */
    private final GuildManager guilds = new GuildManager(store);

    @Test
    void guildLifecycle() {
        GuildRecord guild = guilds.createGuild("Knights", "desc", "owner", "Olive", GuildVisibility.PUBLIC);
        assertTrue(guilds.addMember(guild.id(), "p1", "Pat"));
        // A repeat add of the same player id is refused, and the count of 2 shows the creator is
        // counted as a member alongside p1.
        assertFalse(guilds.addMember(guild.id(), "p1", "Pat"));
        assertEquals(2, guilds.memberCount(guild.id()));

        guilds.setMemberRole(guild.id(), "p1", GuildRole.OWNER);
        assertEquals(GuildRole.OWNER, store.getMember(guild.id(), "p1").orElseThrow().role());
        guilds.removeMember(guild.id(), "p1");
        assertEquals(1, guilds.memberCount(guild.id()));

        // Passing null for the description is expected to keep "desc" while name and visibility
        // change.
        guilds.updateGuild(guild.id(), "Paladins", null, GuildVisibility.PRIVATE);
        GuildRecord updated = guilds.listGuilds().get(0);
        assertEquals("Paladins", updated.name());
        assertEquals("desc", updated.description());
        assertEquals(GuildVisibility.PRIVATE, updated.visibility());

        guilds.disbandGuild(guild.id());
        assertTrue(guilds.listGuilds().isEmpty());
        // Once disbanded, the id no longer holds members, so the count reads 0 and later adds
        // fail.
        assertEquals(0, guilds.memberCount(guild.id()));
        assertFalse(guilds.addMember(guild.id(), "p2", "Sam"));
    }

    @Test
    void fullGuildRefusesMembers() {
        GuildRecord guild = guilds.createGuild("Big", "", "owner", "Olive", GuildVisibility.PUBLIC);
        // The loop starts at 1 because the owner already fills a slot, so for a cap of N it adds
        // N-1 players and reaches the cap exactly.
        for (int i = 1; i < guild.maxMembers(); i++) {
            assertTrue(guilds.addMember(guild.id(), "p" + i, "P" + i));
        }
        assertFalse(guilds.addMember(guild.id(), "late", "Late"));
    }

    @Test
    void invitationAdmitsOnceAndNotAfterExpiry() {
        GuildRecord guild = guilds.createGuild("Knights", "", "owner", "Olive", GuildVisibility.PUBLIC);
        guilds.sendInvitation(guild.id(), "owner", "p1");

        guilds.acceptInvitation(guild.id(), "p1", "Pat");
        assertEquals(2, guilds.memberCount(guild.id()));
        // Acceptance marks the single stored invitation as accepted rather than deleting it.
        assertTrue(store.getInvitations(guild.id()).get(0).accepted());

        guilds.removeMember(guild.id(), "p1");
        // Reusing an already accepted invitation after removal must not readmit p1, so the count
        // stays at 1.
        guilds.acceptInvitation(guild.id(), "p1", "Pat");
        assertEquals(1, guilds.memberCount(guild.id()));

        // An unaccepted invitation dated 30 days back is expected to count as expired and admit no
        // one.
        store.addInvitation(new GuildInvitation("old", guild.id(), "owner", "p2",
                Instant.now().minus(Duration.ofDays(30)), false));
        guilds.acceptInvitation(guild.id(), "p2", "Sam");
        assertEquals(1, guilds.memberCount(guild.id()));
    }

    @Test
    void invitationToFullGuildStaysPending() {
        GuildRecord guild = guilds.createGuild("Big", "", "owner", "Olive", GuildVisibility.PUBLIC);
        for (int i = 1; i < guild.maxMembers(); i++) {
            guilds.addMember(guild.id(), "p" + i, "P" + i);
        }
        guilds.sendInvitation(guild.id(), "owner", "late");

        guilds.acceptInvitation(guild.id(), "late", "Late");
        assertEquals(guild.maxMembers(), guilds.memberCount(guild.id()));
        // A refused join into a full guild leaves the invitation unaccepted rather than spending
        // it.
        assertFalse(store.getInvitations(guild.id()).get(0).accepted());
    }
}
