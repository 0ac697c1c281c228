/*
 * Turns one scan of a chunk's block counts into ore deposits, per-ore densities and spawn data.
 * findOres walks WorldScanner.ORES in order, and analyzeResourceDensity divides each deposit by
 * WorldScanner.CHUNK_BLOCKS.
 */
package com.mivetix.core.worldintelligence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game client's world: reads a chunk's ores through its own {@link WorldScanner},
 * so densities and deposits agree with the scanner's block counts, and derives mob spawning from
 * the chunk's coordinates and blocks.
 */
public class ResourceAnalyzer {

    /** The blocks of one ore in a chunk. */
    public record OreDeposit(String oreType, long blockCount) {}

    /** Whether slimes spawn in the chunk, and how many surface blocks mobs can spawn on. */
    public record SpawnData(boolean slimeChunk, long spawnableSurface) {}

    private final WorldScanner scanner = new WorldScanner();

    /** Each ore's share of the chunk's blocks. */
    public Map<String, Double> analyzeResourceDensity(int x, int z) {
        Map<String, Double> density = new LinkedHashMap<>();
        for (OreDeposit deposit : findOres(x, z)) {
            density.put(deposit.oreType(), (double) deposit.blockCount() / WorldScanner.CHUNK_BLOCKS);
        }
        return density;
    }

    public List<OreDeposit> findOres(int x, int z) {
        Map<String, Long> blocks = scanner.scanChunk(x, z).blockCounts();
        List<OreDeposit> deposits = new ArrayList<>();
        for (String ore : WorldScanner.ORES) {
            Long count = blocks.get(ore);
            // Ores with no count in the scan are omitted rather than listed as zero, so the
            // density map lacks them too.
            if (count != null) deposits.add(new OreDeposit(ore, count));
        }
        return deposits;
    }

    public SpawnData spawnAnalysis(int x, int z) {
        Map<String, Long> blocks = scanner.scanChunk(x, z).blockCounts();
        // Water is capped at 256 before the subtraction: 100 water blocks leave 156 spawnable, and
        // 5000 leave 0. The slime draw passes 2 as its third argument where biomeAt passes 1, and
        // a chunk is a slime chunk when nextInt(10) yields 0.
        long surfaceWater = Math.min(256, blocks.getOrDefault("water", 0L));
        return new SpawnData(WorldScanner.random(x, z, 2).nextInt(10) == 0, 256 - surfaceWater);
    }
}
