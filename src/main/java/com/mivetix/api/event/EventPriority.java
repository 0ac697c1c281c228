/*
 * Six listener ranks, declared in the order they run.
 */
package com.mivetix.api.event;

/**
 * Listener order: a lower ordinal runs first, and MONITOR runs last.
 */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST,
    MONITOR
}
