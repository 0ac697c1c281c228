/*
 * The two capability kinds defined here.
 */
package com.mivetix.core.capability;

/** Kinds of capability; the lowercase name is the type tag a capability carries. */
public enum CapabilityType {
    PLATFORM,
    PERFORMANCE
}
