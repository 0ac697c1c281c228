package com.mivetix.core.resource;

/**
 * A registered asset: its id, namespace, resource type (a {@link ResourceType} id or name such as
 * "texture") and the location of its bytes (a file path or a classpath resource name).
 */
public record AssetDescriptor(String id, String namespace, String type, String location) {}
