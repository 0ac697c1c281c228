/*
 * Picks a chunk's biome from the enum by an index drawn from WorldScanner.random for the chunk's
 * coordinates. It then combines that biome's fixed properties with the chunk's block counts from
 * its own scanner to grade risk and name the terrain. Each risk or terrain call scans the chunk
 * again.
 */
package com.mivetix.core.worldintelligence;

/**
 * Stand-in for the game client's world: a chunk's biome is derived from its coordinates alone, and
 * its risk and terrain follow from the biome and from the chunk's blocks as {@link WorldScanner}
 * gives them.
 */
public class BiomeAnalyzer {

    /** Biomes with their climate, surface block, layers of water and base danger (0 to 2). */
    enum Biome {
        PLAINS("plains", 0.8, 0.4, "grass_block", 0, 0),
        FOREST("forest", 0.7, 0.8, "grass_block", 0, 0),
        DESERT("desert", 2.0, 0.0, "sand", 0, 1),
        TAIGA("taiga", 0.25, 0.8, "podzol", 0, 1),
        SWAMP("swamp", 0.8, 0.9, "mud", 2, 1),
        JUNGLE("jungle", 0.95, 0.9, "grass_block", 0, 1),
        MOUNTAINS("mountains", 0.2, 0.3, "stone", 0, 1),
        SNOWY_TUNDRA("snowy_tundra", 0.0, 0.5, "snow_block", 0, 1),
        OCEAN("ocean", 0.5, 0.5, "sand", 8, 1);

        final String id;
        final double temperature;
        final double humidity;
        final String surface;
        final int waterLayers;
        final int danger;

        Biome(String id, double temperature, double humidity, String surface, int waterLayers, int danger) {
            this.id = id;
            this.temperature = temperature;
            this.humidity = humidity;
            this.surface = surface;
            this.waterLayers = waterLayers;
            this.danger = danger;
        }
    }

    public record BiomeData(String biomeName, double temperature, double humidity) {}

    private final WorldScanner scanner = new WorldScanner();

    static Biome biomeAt(int x, int z) {
        Biome[] biomes = Biome.values();
        // The index depends on the number and order of the Biome constants, so adding or
        // reordering one changes which biome a chunk gets.
        return biomes[WorldScanner.random(x, z, 1).nextInt(biomes.length)];
    }

    public BiomeData analyze(int x, int z) {
        Biome biome = biomeAt(x, z);
        return new BiomeData(biome.id, biome.temperature, biome.humidity);
    }

    /** "low", "medium" or "high": the biome's danger, raised by much lava or deep water. */
    public String riskAssessment(int x, int z) {
        var blocks = scanner.scanChunk(x, z).blockCounts();
        // Score is the biome's danger, plus one for at least 25 lava blocks, plus one for at least
        // 2048 water blocks. For example, a swamp (danger 1) with 30 lava scores 2, which is high.
        int score = biomeAt(x, z).danger
                + (blocks.getOrDefault("lava", 0L) >= 25 ? 1 : 0)
                + (blocks.getOrDefault("water", 0L) >= 2048 ? 1 : 0);
        return score == 0 ? "low" : score == 1 ? "medium" : "high";
    }

    /** "aquatic", "mountainous", "arid", "frozen", "forested" or "flat". */
    public String classifyTerrain(int x, int z) {
        var blocks = scanner.scanChunk(x, z).blockCounts();
        Biome biome = biomeAt(x, z);
        // The first matching test wins. A mountains chunk with enough water is aquatic, while one
        // with sand stays mountainous because the biome test comes first. Snow and sand count in
        // any amount.
        if (blocks.getOrDefault("water", 0L) >= 2048) return "aquatic";
        if (blocks.containsKey("snow_block")) return "frozen";
        if (biome == Biome.MOUNTAINS) return "mountainous";
        if (blocks.containsKey("sand")) return "arid";
        if (biome.humidity >= 0.8) return "forested";
        return "flat";
    }
}
