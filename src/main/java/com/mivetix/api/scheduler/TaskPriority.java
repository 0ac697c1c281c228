/*
 * Three scheduling ranks for tasks that fall due together.
 */
package com.mivetix.api.scheduler;

/**
 * Order of tasks due on the same tick: a lower ordinal runs first.
 */
public enum TaskPriority {
    HIGH,
    NORMAL,
    LOW
}
