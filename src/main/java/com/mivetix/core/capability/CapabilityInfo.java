/*
 * Descriptor of one capability: identity, provider, versions, stability, and the permissions,
 * platforms, tags and dependencies it lists.
 */
package com.mivetix.core.capability;

import java.util.List;

public record CapabilityInfo(String capabilityId, String namespace, String displayName, String description,
                             String provider, String apiVersion, String semanticVersion, String stability,
                             List<String> requiredPermissions, List<String> supportedPlatforms,
                             List<String> minecraftVersions, List<String> tags, List<String> dependencies,
                             List<String> optionalDependencies) {}
