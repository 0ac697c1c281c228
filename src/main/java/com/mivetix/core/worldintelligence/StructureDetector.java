package com.mivetix.core.worldintelligence;

/**
 * Stand-in for structure detection in the game client's world, which this library cannot reach;
 * the analysis engine only holds it.
 */
public class StructureDetector {
}
