/*
 * Immutable bundle of client graphics settings with four preset tiers. The with methods build a
 * variant by copying every other component into a new record, so the original is left untouched.
 */
package com.mivetix.api.performance.profile;

/**
 * A named set of graphics and performance settings.
 */
public record PerformanceProfile(String name, String description, int renderDistance, int shadowQuality,
                                 double particlesMultiplier, int entityCullingRange, boolean vsync,
                                 int targetFps, int maxFps, int fov, int antiAliasing, int textureQuality,
                                 boolean clouds, boolean fog) {

    /**
     * The presets climb from LOW to ULTRA in render distance (6, 10, 16, 24), culling range (32 to
     * 96) and maximum frame rate (60 to 240).
     */
    public static final PerformanceProfile LOW = new PerformanceProfile("Low", "Lowest settings for weak hardware",
            6, 0, 0.25, 32, false, 30, 60, 70, 0, 0, false, false);
    public static final PerformanceProfile MEDIUM = new PerformanceProfile("Medium", "Balanced quality and speed",
            10, 1, 0.5, 48, true, 60, 120, 70, 2, 1, true, true);
    public static final PerformanceProfile HIGH = new PerformanceProfile("High", "High quality",
            16, 2, 1.0, 64, true, 60, 144, 80, 4, 2, true, true);
    /**
     * ULTRA turns vsync off, unlike MEDIUM and HIGH, and targets 120 frames with a cap of 240.
     */
    public static final PerformanceProfile ULTRA = new PerformanceProfile("Ultra", "Highest settings for strong hardware",
            24, 3, 1.0, 96, false, 120, 240, 90, 8, 3, true, true);

    public PerformanceProfile withName(String newName) {
        return new PerformanceProfile(newName, description, renderDistance, shadowQuality, particlesMultiplier,
                entityCullingRange, vsync, targetFps, maxFps, fov, antiAliasing, textureQuality, clouds, fog);
    }

    /**
     * Only the render distance changes; the name and description stay, so a tweaked copy of HIGH
     * still reads as High unless withName is also applied.
     */
    public PerformanceProfile withRenderDistance(int newRenderDistance) {
        return new PerformanceProfile(name, description, newRenderDistance, shadowQuality, particlesMultiplier,
                entityCullingRange, vsync, targetFps, maxFps, fov, antiAliasing, textureQuality, clouds, fog);
    }

    public PerformanceProfile withTargetFps(int newTargetFps) {
        return new PerformanceProfile(name, description, renderDistance, shadowQuality, particlesMultiplier,
                entityCullingRange, vsync, newTargetFps, maxFps, fov, antiAliasing, textureQuality, clouds, fog);
    }
}
