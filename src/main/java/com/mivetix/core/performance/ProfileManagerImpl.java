/*
 * Keeps a name-keyed table of performance profiles, seeded with LOW, MEDIUM, HIGH and ULTRA, plus
 * the one currently active. setActive switches only to names that are in the table.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.profile.PerformanceProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known performance profiles by name, the four built-in ones included, and the active one.
 */
public class ProfileManagerImpl {

    private final Map<String, PerformanceProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Volatile, so readers on other threads see a switch made by setActive.
     */
    private volatile PerformanceProfile active = PerformanceProfile.MEDIUM;

    public ProfileManagerImpl() {
        for (PerformanceProfile builtIn : new PerformanceProfile[]{PerformanceProfile.LOW, PerformanceProfile.MEDIUM,
                PerformanceProfile.HIGH, PerformanceProfile.ULTRA}) {
            profiles.put(builtIn.name(), builtIn);
        }
    }

    /** The active profile; MEDIUM until another is set. */
    public PerformanceProfile getActive() {
        return active;
    }

    /** Adds a profile, replacing one of the same name. */
    public void createCustom(PerformanceProfile profile) {
        // A custom profile that reuses a built-in name replaces that entry in the table. An active
        // profile that was already set stays the same object.
        profiles.put(profile.name(), profile);
    }

    /** Activates the named profile; false, with the active one kept, when no profile has that name. */
    public boolean setActive(String name) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        PerformanceProfile profile = name == null ? null : profiles.get(name);
        if (profile == null) return false;
        active = profile;
        return true;
    }
}
