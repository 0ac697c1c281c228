/*
 * Running counts of bus activity, from posts to listener failures and cancellations.
 */
package com.mivetix.api.event;

public record EventDiagnostics(long posted, long dispatched, long asyncDispatched, long deadEvents,
                               long listenerErrors, long cancelledDispatches) {}
