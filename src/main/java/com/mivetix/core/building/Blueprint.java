/*
 * Saved build description: identity, dimensions, material counts and file format.
 */
package com.mivetix.core.building;

import java.util.Map;

public record Blueprint(String blueprintId, String name, String author, String minecraftVersion,
                        int width, int height, int depth, Map<String, Integer> materialCounts, String format) {}
