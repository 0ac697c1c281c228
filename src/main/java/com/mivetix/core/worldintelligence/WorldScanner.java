/*
 * Builds a chunk's block counts from its coordinates alone. A seeded Random and the biome at the
 * chunk give the surface block, a fixed layer of dirt, a random amount of water and lava, and
 * random amounts of each ore. Stone then fills whatever is left of the chunk's 16,384 blocks, so
 * the counts always add up to exactly CHUNK_BLOCKS.
 */
package com.mivetix.core.worldintelligence;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stand-in for the game client's world, which this library cannot reach: a chunk's blocks are
 * derived from its coordinates alone, so the same chunk always gives the same blocks and
 * neighbouring chunks differ. A chunk holds 16 x 16 x 64 blocks.
 */
public class WorldScanner {

    /**
     * 16 × 16 × 64 = 16,384 blocks in one chunk.
     */
    static final long CHUNK_BLOCKS = 16 * 16 * 64;
    static final String[] ORES = {"coal_ore", "iron_ore", "copper_ore", "gold_ore", "redstone_ore", "lapis_ore", "diamond_ore"};
    /**
     * Parallel to ORES by index. Each entry is the inclusive maximum for that ore, because
     * scanChunk draws nextInt(max + 1).
     */
    private static final int[] ORE_MAX = {120, 80, 60, 20, 30, 12, 6};

    public record ChunkData(int x, int z, Map<String, Long> blockCounts) {}

    /** The deterministic source of a chunk's contents; {@code salt} keeps each use independent. */
    static Random random(int x, int z, long salt) {
        // Equal coordinates and salt always give the same seed and so the same sequence. A
        // different salt gives the same chunk a separate sequence.
        return new Random(x * 341873128712L + z * 132897987541L + salt);
    }

    public ChunkData scanChunk(int x, int z) {
        // The draws come in a fixed order: water, then lava, then the ores in array order. Adding
        // or reordering a draw changes the result for every chunk.
        Random random = random(x, z, 0);
        BiomeAnalyzer.Biome biome = BiomeAnalyzer.biomeAt(x, z);
        Map<String, Long> counts = new TreeMap<>();
        counts.put(biome.surface, 256L);
        counts.put("dirt", 768L);
        // This lies between waterLayers × 256 and waterLayers × 256 + 255.
        counts.put("water", biome.waterLayers * 256L + random.nextInt(256));
        counts.put("lava", (long) random.nextInt(50));
        for (int i = 0; i < ORES.length; i++) {
            long found = random.nextInt(ORE_MAX[i] + 1);
            // An ore drawn as zero is left out of the map rather than stored as 0.
            if (found > 0) counts.put(ORES[i], found);
        }
        long used = counts.values().stream().mapToLong(Long::longValue).sum();
        // merge adds to any stone already present, for example when the biome surface is stone.
        // Worked case with a grass surface, water 10, lava 5 and ores 100: used = 256 + 768 + 10 +
        // 5 + 100 = 1,139, so stone = 15,245.
        counts.merge("stone", CHUNK_BLOCKS - used, Long::sum);
        return new ChunkData(x, z, counts);
    }
}
