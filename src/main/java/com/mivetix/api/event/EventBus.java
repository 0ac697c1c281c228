/*
 * Posting contract, whose result has the same type as the posted event.
 */
package com.mivetix.api.event;

public interface EventBus {

    <T extends Event> T post(T event);
}
