/*
 * Concurrent map of material counts.
 */
package com.mivetix.core.building;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The player's stock of building materials. */
public class MaterialManager {

    private final Map<String, Integer> stock = new ConcurrentHashMap<>();

    /** The stock of a material; 0 when unknown. */
    public int getAvailable(String material) {
        return stock.getOrDefault(material, 0);
    }

    public void setAvailable(String material, int count) {
        // Replaces the count rather than adding to it; a null material throws, because the map
        // allows no null keys.
        stock.put(material, count);
    }
}
