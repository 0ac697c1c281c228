/*
 * Tests the capability package through its public behaviour. CapabilityRegistry stores
 * capabilities with optional parents and answers chain, children, effective-view and lookup
 * queries. CapabilityDetector registers what the running platform offers. CapabilityFeatureGate
 * reports a feature as available once its required capability ids resolve in the registry.
 */
package com.mivetix.core.capability;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CapabilityTest {

    private static CapabilityInfo info(String id, String provider, String description, List<String> tags,
                                       List<String> permissions) {
        // Only id, provider, description, tags and required permissions vary; every other field is
        // fixed.
        return new CapabilityInfo(id, "build", id, description, provider, "1", "1.0.0", "stable",
                permissions, List.of(), List.of(), tags, List.of(), List.of());
    }

    @Test
    void registryInheritanceAndQueries() {
        CapabilityRegistry registry = new CapabilityRegistry();
        registry.register(info("build.base", "core", "Base building", List.of("building"), List.of("world.edit")));
        registry.registerWithParent(info("build.material", "mod", "", List.of("material"), List.of("inventory")), "build.base");
        registry.registerWithParent(info("build.fast", "mod", "Fast", List.of("building"), List.of()), "build.material");
        // A second registration under an existing id throws rather than overwriting.
        assertThrows(IllegalStateException.class, () -> registry.register(info("build.base", "x", "", List.of(), List.of())));

        // The chain lists ancestors nearest-first and leaves out the capability itself.
        assertEquals(List.of("build.material", "build.base"), registry.inheritanceChain("build.fast"));
        assertTrue(registry.isDerivedFrom("build.fast", "build.base"));
        // childrenOf gives direct children only; build.fast is a grandchild of build.base.
        assertEquals(Set.of("build.material"), registry.childrenOf("build.base"));
        CapabilityInfo effective = registry.getEffective("build.material");
        // build.material has an empty description, so the effective view takes build.base's.
        assertEquals("Base building", effective.description());
        // Permissions and tags merge parent-first: world.edit from build.base comes before
        // build.material's own inventory.
        assertEquals(List.of("world.edit", "inventory"), effective.requiredPermissions());
        assertEquals(List.of("building", "material"), effective.tags());

        assertEquals(3, registry.getByNamespace("build").size());
        assertEquals(2, registry.getByProvider("mod").size());
        // build.base and build.fast both carry the building tag.
        assertEquals(2, registry.getByTag("building").size());

        registry.unregister("build.material");
        assertFalse(registry.has("build.material"));
        // Removing the middle link leaves build.fast with an empty chain; it does not skip to
        // build.base.
        assertTrue(registry.inheritanceChain("build.fast").isEmpty());
        assertNull(registry.getEffective("unknown"));
    }

    @Test
    void runtimeDetectionRegistersOnce() {
        CapabilityRegistry registry = new CapabilityRegistry();
        CapabilityDetector detector = new CapabilityDetector();
        int registered = detector.detectAndRegister(registry);

        // Every capability that detection counts is actually present in the registry.
        assertEquals(registered, registry.count());
        assertTrue(registry.has("platform." + detector.currentPlatform()));
        assertTrue(registry.has("platform.jvm"));
        assertEquals(List.of("performance.cores"),
                registry.getByType(CapabilityType.PERFORMANCE).stream().map(CapabilityInfo::capabilityId).toList());
        // Apart from the single performance entry, every detected capability is a platform one.
        assertEquals(registered - 1, registry.getByType(CapabilityType.PLATFORM).size());
        assertTrue(detector.isJavaAtLeast(17));
        // A second pass finds every id already registered and adds nothing.
        assertEquals(0, detector.detectAndRegister(registry));
    }

    @Test
    void featureGating() {
        CapabilityRegistry registry = new CapabilityRegistry();
        CapabilityFeatureGate gate = new CapabilityFeatureGate(registry);
        gate.registerFeature("schematics", "build.base", "build.material");
        gate.registerFeature("hud");

        // Before anything is registered, both requirements are reported missing.
        assertEquals(Set.of("build.base", "build.material"), gate.missingCapabilities("schematics"));
        registry.register(info("build.base", "core", "", List.of(), List.of()));
        registry.registerWithParent(info("build.fast", "mod", "", List.of(), List.of()), "build.material");
        assertTrue(gate.isFeatureAvailable("schematics"));
        // A feature with no required capabilities is always available.
        assertTrue(gate.isFeatureAvailable("hud"));
        assertEquals(Set.of("schematics"), gate.featuresRequiring("build.material"));
    }
}
