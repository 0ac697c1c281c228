package com.mivetix.core.survival;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Monitors player's hunger/food level and triggers alerts when food is low.
 * 
 * Tracks food saturation and hunger points.
 */
public class FoodMonitor {

    private static final Logger log = LoggerFactory.getLogger(FoodMonitor.class);

    private static final int CRITICAL_FOOD = 6;   // <= 6 hunger points
    private static final int WARNING_FOOD = 12;   // <= 12 hunger points
    private static final int MAX_FOOD = 20;

    /**
     * The fields are volatile so other threads see the latest writes. Food and saturation are
     * written separately, so a reader may see one updated and not the other.
     */
    private volatile int currentFood;
    private volatile int currentSaturation;

    public FoodMonitor() {
        this.currentFood = MAX_FOOD;
        this.currentSaturation = 0;
    }

    /**
     * Updates food level and saturation from player stats.
     */
    public void updateFood(int foodLevel, int saturationLevel) {
        // Food is clamped to 0..20. Saturation is only floored at 0 and has no upper bound.
        this.currentFood = Math.max(0, Math.min(MAX_FOOD, foodLevel));
        this.currentSaturation = Math.max(0, saturationLevel);
    }

    /**
     * Gets current food status.
     */
    public FoodStatus getStatus() {
        String level;
        boolean needsAttention = false;

        // The bands are 0–6 CRITICAL, 7–12 LOW, 13–19 OK and 20 FULL. Only the first two set
        // needsAttention.
        if (currentFood <= CRITICAL_FOOD) {
            level = "CRITICAL";
            needsAttention = true;
        } else if (currentFood <= WARNING_FOOD) {
            level = "LOW";
            needsAttention = true;
        } else if (currentFood < MAX_FOOD) {
            level = "OK";
        } else {
            level = "FULL";
        }

        boolean hasSaturation = currentSaturation > 0;
        // Risk rises linearly with missing food. For example, food 15 gives 5/20 = 0.25 and food 0
        // gives 1.0.
        double starvationRisk = currentFood <= 0 ? 1.0 : (MAX_FOOD - currentFood) / (double) MAX_FOOD;

        return new FoodStatus(
            currentFood,
            currentSaturation,
            level,
            needsAttention,
            hasSaturation,
            starvationRisk
        );
    }

    /**
     * Checks if player should eat something.
     */
    public boolean shouldEat() {
        return currentFood <= WARNING_FOOD;
    }

    /**
     * Checks if player is in critical hunger state.
     */
    public boolean isStarving() {
        // This is stricter than the CRITICAL band: food 3 to 6 is critical but not starving.
        return currentFood <= 2;
    }

    /**
     * Gets raw food level (0-20).
     */
    public int getCurrentFood() {
        return currentFood;
    }

    /**
     * Gets saturation level.
     */
    public int getCurrentSaturation() {
        return currentSaturation;
    }

    /**
     * Resets food to maximum and saturation to zero.
     */
    public void reset() {
        currentFood = MAX_FOOD;
        currentSaturation = 0;
    }

    public record FoodStatus(
        int foodLevel,
        int saturation,
        String level,
        boolean needsAttention,
        boolean hasSaturation,
        double starvationRisk // 0-1, where 1 = total starvation
    ) {
        public String getSummary() {
            return String.format(
                "Food: %d/%d (%s), Saturation: %d, Starvation risk: %.0f%%",
                foodLevel,
                MAX_FOOD,
                level,
                saturation,
                starvationRisk * 100
            );
        }
    }
}
