package com.mivetix.core.serialization;

import java.util.List;
import java.util.Map;

/**
 * Known fields, required field names and string defaults of a payload schema; each may be null.
 */
public record SchemaDefinition(List<FieldDefinition> fields, List<String> requiredFields,
                               Map<String, String> defaultValues) {}
