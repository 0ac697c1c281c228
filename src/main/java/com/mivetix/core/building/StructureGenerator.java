/*
 * Turns a blueprint's width, height and depth into a solid box of block placements at a world
 * origin, giving each cell one of the blueprint's listed materials chosen by a position hash.
 * generate fills every cell and generateLayer a single y slice; both record world and local
 * coordinates per block and tally blocks per material. The tallies describe the generated layout
 * and do not follow the counts the blueprint lists.
 */
package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * StructureGenerator - Generates 3D structures from blueprints
 * Creates block placement positions for building
 */
public class StructureGenerator {
    private static final Logger log = LoggerFactory.getLogger(StructureGenerator.class);

    /**
     * Generate block placements from blueprint
     */
    public GeneratedStructure generate(Blueprint blueprint, int originX, int originY, int originZ) {
        List<BlockPlacement> placements = new ArrayList<>();
        Map<String, Integer> blockCounts = new HashMap<>();

        // Fallback material when the blueprint lists none
        String primaryMaterial = blueprint.materialCounts().keySet().stream()
                .findFirst()
                .orElse("stone");

        // The loops nest x, then y, then z, so placements are ordered with z changing fastest; a
        // 2x3x4 blueprint yields 24 placements.
        for (int x = 0; x < blueprint.width(); x++) {
            for (int y = 0; y < blueprint.height(); y++) {
                for (int z = 0; z < blueprint.depth(); z++) {
                    // Simple material selection based on position
                    String material = selectMaterial(blueprint, x, y, z, primaryMaterial);

                    BlockPlacement placement = new BlockPlacement(
                        originX + x,
                        originY + y,
                        originZ + z,
                        material,
                        x, y, z
                    );

                    placements.add(placement);
                    // Each placement adds one to exactly one material, so the tallies sum to
                    // placements.size().
                    blockCounts.merge(material, 1, Integer::sum);
                }
            }
        }

        log.info("Generated structure for {}: {} blocks, dimensions {}x{}x{}",
                blueprint.name(), placements.size(), blueprint.width(),
                blueprint.height(), blueprint.depth());

        return new GeneratedStructure(
                blueprint.blueprintId(),
                placements,
                blockCounts,
                originX, originY, originZ,
                blueprint.width(), blueprint.height(), blueprint.depth()
        );
    }

    /**
     * Generate a single layer of the structure
     */
    public GeneratedStructure generateLayer(Blueprint blueprint, int layerY, int originX, int originY, int originZ) {
        // An out-of-range layer returns an empty structure with height 0 and does not throw; a
        // valid layer reports height 1, not the blueprint's height.
        if (layerY < 0 || layerY >= blueprint.height()) {
            log.warn("Layer {} out of range for blueprint {} (height={})", layerY, blueprint.name(), blueprint.height());
            return new GeneratedStructure(blueprint.blueprintId(), List.of(), Map.of(), originX, originY, originZ,
                    blueprint.width(), 0, blueprint.depth());
        }

        List<BlockPlacement> placements = new ArrayList<>();
        Map<String, Integer> blockCounts = new HashMap<>();

        String primaryMaterial = blueprint.materialCounts().keySet().stream()
                .findFirst()
                .orElse("stone");

        for (int x = 0; x < blueprint.width(); x++) {
            for (int z = 0; z < blueprint.depth(); z++) {
                String material = selectMaterial(blueprint, x, layerY, z, primaryMaterial);

                // World y is originY plus the layer index, so layer 2 of a structure at originY 64
                // lands at y 66 while localY stays 2.
                BlockPlacement placement = new BlockPlacement(
                    originX + x,
                    originY + layerY,
                    originZ + z,
                    material,
                    x, layerY, z
                );

                placements.add(placement);
                blockCounts.merge(material, 1, Integer::sum);
            }
        }

        return new GeneratedStructure(
                blueprint.blueprintId(),
                placements,
                blockCounts,
                originX, originY, originZ,
                blueprint.width(), 1, blueprint.depth()
        );
    }

    /**
     * Select material based on position (simple distribution)
     */
    private String selectMaterial(Blueprint blueprint, int x, int y, int z, String defaultMaterial) {
        // Use deterministic but varied selection based on position
        // This ensures consistent material distribution
        int hash = (x * 31 + y * 17 + z * 13) % 100;

        // Distribute materials based on blueprint requirements
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(blueprint.materialCounts().entrySet());
        // With no listed materials every cell gets the caller's default, which both generators set
        // to "stone".
        if (entries.isEmpty()) {
            return defaultMaterial;
        }

        // Pick an entry by the position hash
        int index = hash % entries.size();
        // The index is the position hash (x*31 + y*17 + z*13) % 100 taken modulo the entry count:
        // cell (1,0,0) hashes to 31 and with three materials picks entry 31 % 3 = 1. Which
        // material that is depends on the map's iteration order, and the listed counts play no
        // part in how often each material appears.
        return entries.get(index).getKey();
    }

    /**
     * Block placement at a specific position
     */
    public record BlockPlacement(
            int x, int y, int z,
            String material,
            int localX, int localY, int localZ
    ) {}

    /**
     * Generated structure containing all block placements
     */
    public record GeneratedStructure(
            String blueprintId,
            List<BlockPlacement> placements,
            Map<String, Integer> blockCounts,
            int originX, int originY, int originZ,
            int width, int height, int depth
    ) {
        /**
         * Counts placements, so it equals width*height*depth for generate and width*depth for a
         * valid layer.
         */
        public int getTotalBlocks() {
            return placements.size();
        }

        public int getBlockCount(String material) {
            // A material not used in the layout gives 0 instead of null.
            return blockCounts.getOrDefault(material, 0);
        }
    }
}
