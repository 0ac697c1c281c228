/*
 * The two roles a guild member can hold.
 */
package com.mivetix.core.social.guilds;

public enum GuildRole {
    OWNER,
    MEMBER
}
