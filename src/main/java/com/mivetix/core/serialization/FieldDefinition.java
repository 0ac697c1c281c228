/*
 * One field of a payload schema: its name and whether it is required.
 */
package com.mivetix.core.serialization;

public record FieldDefinition(String name, boolean required) {}
