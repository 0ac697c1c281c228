/*
 * Whether a guild is public or private.
 */
package com.mivetix.core.social.guilds;

public enum GuildVisibility {
    PUBLIC,
    PRIVATE
}
