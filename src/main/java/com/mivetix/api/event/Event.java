/*
 * Marker type for bus events; by default an event is neither cancellable nor cancelled.
 */
package com.mivetix.api.event;

/**
 * Something posted on the event bus. An event that can be cancelled says so, and whether it is.
 */
public interface Event {

    default boolean isCancellable() {
        return false;
    }

    default boolean isCancelled() {
        return false;
    }
}
