/*
 * Unit tests for four independent survival helpers: item durability, food level, facing and
 * navigation, and potion effect timers. Each test builds its own instance, feeds it raw values and
 * checks the derived status objects.
 */
package com.mivetix.core.survival;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SurvivalTest {

    @Test
    void durabilityWarnings() {
        DurabilityTracker tracker = new DurabilityTracker();
        tracker.trackItem("sword", "Sword", 200, 150);
        tracker.trackItem("pick", "Pick", 200, 30);
        // The sword falls to 8 of 200 and lands in the critical band, the pick at 30 of 200 stays
        // in the warning band, and an update for an untracked id is ignored without error.
        tracker.updateDurability("sword", 8);
        tracker.updateDurability("unknown", 1);

        DurabilityTracker.DurabilityWarning warning = tracker.checkWarnings();
        assertEquals(List.of("Sword (8/200)"), warning.criticalItems());
        assertEquals(List.of("Pick (30/200)"), warning.warningItems());
        // With both bands populated, the summary is expected to report only the critical items.
        assertEquals("CRITICAL: Sword (8/200)", warning.getSummary());

        tracker.removeItem("sword");
        // Removing the only critical item makes the summary fall back to the warning band.
        assertEquals("WARNING: Pick (30/200)", tracker.checkWarnings().getSummary());
    }

    @Test
    void hungerBands() {
        FoodMonitor food = new FoodMonitor();
        assertEquals("FULL", food.getStatus().level());
        food.updateFood(15, 3);
        assertEquals("OK", food.getStatus().level());
        // Food 15 with saturation 3 is expected to give a starvation risk of exactly 0.25.
        assertEquals(0.25, food.getStatus().starvationRisk(), 1e-9);
        // Negative inputs are expected to produce the worst state: full risk, no saturation and
        // starving.
        food.updateFood(-4, -1);
        FoodMonitor.FoodStatus status = food.getStatus();
        assertEquals("CRITICAL", status.level());
        assertEquals(1.0, status.starvationRisk());
        assertFalse(status.hasSaturation());
        assertTrue(food.isStarving());
    }

    @Test
    void orientationAndNavigation() {
        OrientationTools tools = new OrientationTools();
        // A third argument of -100 is expected to map to facing East.
        tools.updatePosition(0, 0, -100);
        assertEquals("East", tools.getFacingDirection());

        // The target lies 10 blocks along negative x from the origin, giving distance 10, angle
        // 90, direction West, and behind a player facing East.
        OrientationTools.NavigationInfo info = tools.getNavigationInfo(-10, 0);
        assertEquals(10, info.distance(), 1e-9);
        assertEquals(90, info.angleToTarget(), 1e-9);
        assertEquals("West", info.directionToTarget());
        assertTrue(info.isBehindPlayer());
        assertFalse(info.isClose());
    }

    @Test
    void potionTimers() {
        PotionEffectTimer timer = new PotionEffectTimer();
        timer.startEffect("speed", 60, 1);
        // A zero-length effect is never active, so its status is null and only speed is listed.
        timer.startEffect("gone", 0, 0);

        PotionEffectTimer.EffectStatus speed = timer.getEffectStatus("speed");
        assertEquals(1, speed.amplifier());
        // Checked as above 50 rather than exactly 60 because time passes between start and query.
        assertTrue(speed.remainingSeconds() > 50);
        assertFalse(speed.isExpiringSoon());
        assertNull(timer.getEffectStatus("gone"));
        assertEquals(1, timer.getAllActiveEffects().size());

        timer.stopEffect("speed");
        assertFalse(timer.isEffectActive("speed"));
    }
}
