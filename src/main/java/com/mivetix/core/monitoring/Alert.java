/*
 * One firing of a rule: sample value, time and state.
 */
package com.mivetix.core.monitoring;

import java.time.Instant;

public record Alert(AlertRule rule, double value, Instant firedAt, AlertState state) {}
