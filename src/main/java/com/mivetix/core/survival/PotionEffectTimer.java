/*
 * Keeps one timed entry per effect name, each holding its absolute expiry in epoch milliseconds
 * from startEffect. Expiry is detected lazily: getEffectStatus and getAllActiveEffects drop
 * entries whose time has passed, while isEffectActive only compares times and leaves them in
 * place. Remaining time and percentage are computed fresh on each query from the stored total
 * duration.
 */
package com.mivetix.core.survival;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks active potion effects and their remaining duration.
 */
public class PotionEffectTimer {

    private static final Logger log = LoggerFactory.getLogger(PotionEffectTimer.class);

    private final Map<String, ActiveEffect> activeEffects;

    public PotionEffectTimer() {
        this.activeEffects = new HashMap<>();
    }

    /**
     * Records a new potion effect.
     */
    public void startEffect(String effectName, int durationSeconds, int amplifier) {
        // The 1000L literal makes the multiply run in long, so large second counts cannot overflow
        // int.
        long expiresAt = System.currentTimeMillis() + (durationSeconds * 1000L);
        // Starting an effect with a name already held replaces it, restarting its timer.
        activeEffects.put(effectName, new ActiveEffect(effectName, amplifier, durationSeconds, expiresAt));
        // The log shows amplifier + 1, so amplifier 0 is level 1.
        log.info("Potion effect started: {} ({}s, level {})", effectName, durationSeconds, amplifier + 1);
    }

    /**
     * Removes an expired or stopped effect.
     */
    public void stopEffect(String effectName) {
        activeEffects.remove(effectName);
        log.info("Potion effect stopped: {}", effectName);
    }

    /**
     * Gets the status of a specific effect.
     */
    public EffectStatus getEffectStatus(String effectName) {
        ActiveEffect effect = activeEffects.get(effectName);
        if (effect == null) {
            return null;
        }

        long now = System.currentTimeMillis();
        long remainingMs = effect.expiresAt() - now;

        // An expired entry is removed and reported as null, the same as an unknown name.
        if (remainingMs <= 0) {
            activeEffects.remove(effectName);
            return null;
        }

        int remainingSeconds = (int) (remainingMs / 1000);
        // Example: a 30 second effect with 4500 ms left gives 4 whole seconds and 4500 / 30000 *
        // 100 = 15 percent.
        double percentRemaining = (remainingMs / (double) (effect.durationSeconds() * 1000L)) * 100;

        return new EffectStatus(
            effect.name(),
            effect.amplifier(),
            remainingSeconds,
            percentRemaining,
            effect.durationSeconds()
        );
    }

    /**
     * Gets all active effects and their remaining durations.
     */
    public List<EffectStatus> getAllActiveEffects() {
        List<EffectStatus> statuses = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Expired keys are collected and removed after the loop, since removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        List<String> expired = new ArrayList<>();

        for (Map.Entry<String, ActiveEffect> entry : activeEffects.entrySet()) {
            ActiveEffect effect = entry.getValue();
            long remainingMs = effect.expiresAt() - now;

            if (remainingMs <= 0) {
                expired.add(entry.getKey());
                continue;
            }

            int remainingSeconds = (int) (remainingMs / 1000);
            double percentRemaining = (remainingMs / (double) (effect.durationSeconds() * 1000L)) * 100;

            statuses.add(new EffectStatus(
                effect.name(),
                effect.amplifier(),
                remainingSeconds,
                percentRemaining,
                effect.durationSeconds()
            ));
        }

        // Clean up expired effects
        expired.forEach(activeEffects::remove);

        return statuses;
    }

    /**
     * Checks if a specific effect is currently active.
     */
    public boolean isEffectActive(String effectName) {
        ActiveEffect effect = activeEffects.get(effectName);
        // Does not remove an expired entry; it stays until one of the status methods or stopEffect
        // drops it.
        return effect != null && effect.expiresAt() > System.currentTimeMillis();
    }

    /**
     * Clears all active effects.
     */
    public void clearAll() {
        activeEffects.clear();
    }

    private record ActiveEffect(
        String name,
        int amplifier,
        int durationSeconds,
        long expiresAt
    ) {}

    public record EffectStatus(
        String name,
        int amplifier,
        int remainingSeconds,
        double percentRemaining,
        int totalDurationSeconds
    ) {
        public String getSummary() {
            return String.format(
                "%s (level %d): %ds remaining (%.0f%%)",
                name,
                amplifier + 1,
                remainingSeconds,
                percentRemaining
            );
        }

        public boolean isExpiringSoon() {
            // remainingSeconds is truncated, so 10.9 seconds left already counts as expiring soon.
            return remainingSeconds <= 10;
        }
    }
}
