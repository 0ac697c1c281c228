/*
 * The two states an alert moves between over its life.
 */
package com.mivetix.core.monitoring;

/** ACTIVE while the metric breaks its rule; RESOLVED once a later value is back within it. */
public enum AlertState {
    ACTIVE,
    RESOLVED
}
