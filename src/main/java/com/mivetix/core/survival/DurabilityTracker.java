/*
 * Keeps an in-memory map from item id to its latest durability and sorts the items into critical,
 * warning and ok groups on demand. Callers register an item with trackItem before updateDurability
 * has any effect. They then call checkWarnings to get a DurabilityWarning whose summary reports
 * only the most severe group present.
 */
package com.mivetix.core.survival;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks equipment durability and alerts when items need attention.
 */
public class DurabilityTracker {

    private static final Logger log = LoggerFactory.getLogger(DurabilityTracker.class);

    /**
     * Both thresholds are absolute points, compared to currentDurability regardless of the item's
     * maximum.
     */
    private static final int CRITICAL_THRESHOLD = 10; // <= 10 durability points
    private static final int WARNING_THRESHOLD = 25;  // <= 25 durability points

    private final Map<String, ItemDurability> trackedItems;

    public DurabilityTracker() {
        this.trackedItems = new HashMap<>();
    }

    /**
     * Registers an item to track.
     */
    public void trackItem(String itemId, String itemName, int maxDurability, int currentDurability) {
        // Registering an id again replaces the earlier entry.
        trackedItems.put(itemId, new ItemDurability(itemId, itemName, maxDurability, currentDurability));
    }

    /**
     * Updates an item's durability.
     */
    public void updateDurability(String itemId, int currentDurability) {
        ItemDurability item = trackedItems.get(itemId);
        // Ids never passed to trackItem are ignored; name and maximum are kept from the registered
        // entry.
        if (item != null) {
            trackedItems.put(itemId, new ItemDurability(
                item.itemId(),
                item.itemName(),
                item.maxDurability(),
                currentDurability
            ));
        }
    }

    /**
     * Checks for durability warnings.
     */
    public DurabilityWarning checkWarnings() {
        List<String> critical = new ArrayList<>();
        List<String> warning = new ArrayList<>();
        List<String> ok = new ArrayList<>();

        // Map iteration order is unspecified, so the order of names in each list is too.
        for (ItemDurability item : trackedItems.values()) {
            // A maximum of 0 or less gives 0 percent, so such an item above 10 points lands in
            // warning.
            double percent = item.maxDurability() > 0 ? (double) item.currentDurability() / item.maxDurability() * 100 : 0;
            
            if (item.currentDurability() <= CRITICAL_THRESHOLD) {
                critical.add(item.itemName() + " (" + item.currentDurability() + "/" + item.maxDurability() + ")");
            } else if (item.currentDurability() <= WARNING_THRESHOLD || percent <= 25) {
                warning.add(item.itemName() + " (" + item.currentDurability() + "/" + item.maxDurability() + ")");
            } else {
                ok.add(item.itemName());
            }
        }

        boolean hasCritical = !critical.isEmpty();
        boolean hasWarning = !warning.isEmpty();

        return new DurabilityWarning(hasCritical, hasWarning, critical, warning, ok);
    }

    /**
     * Gets all tracked items.
     */
    public List<ItemDurability> getTrackedItems() {
        // Returns a snapshot; later tracking changes do not show in it.
        return List.copyOf(trackedItems.values());
    }

    /**
     * Removes an item from tracking.
     */
    public void removeItem(String itemId) {
        trackedItems.remove(itemId);
    }

    /**
     * Clears all tracked items.
     */
    public void clear() {
        trackedItems.clear();
    }

    public record ItemDurability(
        String itemId,
        String itemName,
        int maxDurability,
        int currentDurability
    ) {
        public double getPercent() {
            return maxDurability > 0 ? (double) currentDurability / maxDurability * 100 : 0;
        }

        public boolean isCritical() {
            return currentDurability <= CRITICAL_THRESHOLD;
        }

        public boolean isWarning() {
            // Uses only the 25-point rule, not the percentage, so an item that checkWarnings lists
            // as a warning by percent can report false here.
            return !isCritical() && currentDurability <= WARNING_THRESHOLD;
        }
    }

    public record DurabilityWarning(
        boolean hasCritical,
        boolean hasWarning,
        List<String> criticalItems,
        List<String> warningItems,
        List<String> okItems
    ) {
        public String getSummary() {
            // Only the most severe non-empty group is named; warning items are left out of the
            // summary whenever any item is critical.
            if (hasCritical) {
                return "CRITICAL: " + String.join(", ", criticalItems);
            }
            if (hasWarning) {
                return "WARNING: " + String.join(", ", warningItems);
            }
            return "All items OK";
        }
    }
}
