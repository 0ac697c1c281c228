/*
 * Compares the material counts a blueprint lists with what a MaterialManager reports on hand, for
 * one blueprint or for several added together, and returns per-material required, available and
 * missing maps with their totals. Both calculations ask the manager once per distinct material and
 * mark the result buildable only when no material falls short. calculateStacksNeeded works from
 * the blueprint alone, turning counts into 64-item stacks.
 */
package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MaterialCalculator - Calculates material requirements for blueprints
 * Matches available materials against blueprint requirements
 */
public class MaterialCalculator {
    private static final Logger log = LoggerFactory.getLogger(MaterialCalculator.class);

    private final MaterialManager materialManager;

    public MaterialCalculator(MaterialManager materialManager) {
        this.materialManager = materialManager;
    }

    public MaterialCalculator() {
        this(new MaterialManager());
    }

    /**
     * Calculate which materials are needed for a blueprint
     */
    public MaterialCalculationResult calculate(Blueprint blueprint) {
        // Copied into a new HashMap, so the result keeps the counts as they were at calculation
        // time.
        Map<String, Integer> required = new HashMap<>(blueprint.materialCounts());
        Map<String, Integer> available = new HashMap<>();
        Map<String, Integer> missing = new HashMap<>();

        int totalRequired = 0;
        int totalAvailable = 0;
        int totalMissing = 0;

        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String material = entry.getKey();
            int needed = entry.getValue();
            int have = materialManager.getAvailable(material);
            // Surplus is clamped to zero: needing 10 with 4 on hand gives a gap of 6, while 15 on
            // hand gives 0. totalAvailable still adds the full 15, so it can exceed totalRequired.
            int gap = Math.max(0, needed - have);

            available.put(material, have);
            missing.put(material, gap);

            totalRequired += needed;
            totalAvailable += have;
            totalMissing += gap;
        }

        // Gaps are never negative, so a zero sum means every listed material is covered.
        boolean canBuild = totalMissing == 0;

        log.info("Calculated materials for {}: required={}, available={}, missing={}, canBuild={}",
                blueprint.name(), totalRequired, totalAvailable, totalMissing, canBuild);

        return new MaterialCalculationResult(
                blueprint.blueprintId(),
                required,
                available,
                missing,
                totalRequired,
                totalAvailable,
                totalMissing,
                canBuild
        );
    }

    /**
     * Calculate for multiple blueprints at once
     */
    public MaterialCalculationResult calculateForMultiple(List<Blueprint> blueprints) {
        // The same material across blueprints is summed before stock is checked: two blueprints
        // needing 40 glass each need 80, so 64 on hand leaves 16 missing even though either
        // blueprint alone could be built.
        Map<String, Integer> combinedRequired = new HashMap<>();

        // Combine requirements
        for (Blueprint bp : blueprints) {
            bp.materialCounts().forEach((mat, count) -> {
                combinedRequired.merge(mat, count, Integer::sum);
            });
        }

        // Calculate combined result
        Map<String, Integer> available = new HashMap<>();
        Map<String, Integer> missing = new HashMap<>();

        int totalRequired = 0;
        int totalAvailable = 0;
        int totalMissing = 0;

        for (Map.Entry<String, Integer> entry : combinedRequired.entrySet()) {
            String material = entry.getKey();
            int needed = entry.getValue();
            int have = materialManager.getAvailable(material);
            int gap = Math.max(0, needed - have);

            available.put(material, have);
            missing.put(material, gap);

            totalRequired += needed;
            totalAvailable += have;
            totalMissing += gap;
        }

        boolean canBuild = totalMissing == 0;

        // The result carries the fixed ID "combined" in place of a blueprint ID, and unlike
        // calculate this path writes no log line.
        return new MaterialCalculationResult(
                "combined",
                combinedRequired,
                available,
                missing,
                totalRequired,
                totalAvailable,
                totalMissing,
                canBuild
        );
    }

    /**
     * Calculate stacks needed for a blueprint
     */
    public Map<String, Integer> calculateStacksNeeded(Blueprint blueprint) {
        Map<String, Integer> stacks = new HashMap<>();
        blueprint.materialCounts().forEach((mat, count) -> {
            int stackSize = 64;
            // Rounds up so a partial stack still counts: 64 gives 1, 65 gives (65 + 63) / 64 = 2,
            // and 0 gives 0.
            int stacksNeeded = (count + stackSize - 1) / stackSize; // Ceiling division
            stacks.put(mat, stacksNeeded);
        });
        return stacks;
    }

    /**
     * Material calculation result
     */
    public record MaterialCalculationResult(
            String blueprintId,
            Map<String, Integer> required,
            Map<String, Integer> available,
            Map<String, Integer> missing,
            int totalRequired,
            int totalAvailable,
            int totalMissing,
            boolean canBuild
    ) {
        /**
         * List missing materials in human-readable format
         */
        public List<String> getMissingMaterials() {
            // Covered materials hold a zero in missing, so the filter keeps only shortfalls,
            // formatted like "glass x16".
            return missing.entrySet().stream()
                    .filter(e -> e.getValue() > 0)
                    .map(e -> e.getKey() + " x" + e.getValue())
                    .toList();
        }
    }
}
