/*
 * Builds capability entries for the running process (operating system, JVM version, a Java 21 flag
 * when it applies, and processor count) and adds those not yet present to a CapabilityRegistry.
 * detect only builds the list; detectAndRegister feeds it to the registry and counts new entries.
 * Every entry uses the "runtime" namespace and the "system-detector" provider, and carries its
 * type tag among its tags.
 */
package com.mivetix.core.capability;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class CapabilityDetector {
    private static final Logger log = LoggerFactory.getLogger(CapabilityDetector.class);

    public String currentPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Checks run in this order and the first matching substring wins; a missing os.name
        // becomes an empty string and yields "unknown".
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "macos";
        if (os.contains("linux")) return "linux";
        if (os.contains("android")) return "android";
        return "unknown";
    }

    public String javaVersion() {
        return System.getProperty("java.version", "unknown");
    }

    public boolean isJavaAtLeast(int major) {
        String version = javaVersion();
        try {
            // Old-style versions such as "1.8.0" read the single digit after "1.", giving 8; newer
            // ones such as "17.0.2" read up to the first dot, giving 17, and "21" with no dot is
            // parsed whole.
            if (version.startsWith("1.")) {
                return Integer.parseInt(version.substring(2, 3)) >= major;
            }
            int dot = version.indexOf('.');
            int parsed = Integer.parseInt(dot > 0 ? version.substring(0, dot) : version);
            return parsed >= major;
        } catch (NumberFormatException ignored) {
            // A version that does not parse, such as "unknown", counts as not meeting the
            // requirement.
            return false;
        }
    }

    public List<CapabilityInfo> detect() {
        List<CapabilityInfo> detected = new ArrayList<>();
        String platform = currentPlatform();
        // The ID embeds the platform string, for example "platform.linux", so the ID differs from
        // one operating system to another.
        detected.add(capability("platform." + platform,
                "Platform: " + platform,
                "Runtime platform " + platform,
                "platform",
                "platform"));

        detected.add(capability("platform.jvm",
                "JVM " + javaVersion(),
                "Java runtime " + javaVersion(),
                "platform",
                "platform",
                "jvm"));

        if (isJavaAtLeast(21)) {
            detected.add(capability("platform.java21",
                    "Java 21+",
                    "Runtime supports Java 21 features",
                    "platform",
                    "platform",
                    "jvm",
                    "java21"));
        }

        int cores = Runtime.getRuntime().availableProcessors();
        detected.add(capability("performance.cores",
                cores + " CPU cores",
                "Detected " + cores + " logical processors",
                "performance",
                "performance",
                "cpu"));

        return detected;
    }

    public int detectAndRegister(CapabilityRegistry registry) {
        if (registry == null) {
            throw new IllegalArgumentException("registry must not be null");
        }

        int registered = 0;
        for (CapabilityInfo capability : detect()) {
            // Checking has first avoids most duplicate throws, and the catch covers an entry
            // registered by another thread between check and register. has also returns true for
            // an ID reachable only as a parent link, so such an entry is skipped as well.
            if (!registry.has(capability.capabilityId())) {
                try {
                    registry.register(capability);
                    registered++;
                } catch (IllegalStateException ignored) {
                    log.debug("Capability already registered during detection: {}", capability.capabilityId());
                }
            }
        }

        log.debug("Runtime capability detection registered {} capabilities", registered);
        return registered;
    }

    private static CapabilityInfo capability(String id, String displayName, String description, String typeTag, String... tags) {
        // Copied into a mutable list so the type tag can be appended when it was not passed; the
        // platform entry passes "platform" as both and ends up with one tag.
        List<String> tagList = new ArrayList<>(List.of(tags));
        if (!tagList.contains(typeTag)) {
            tagList.add(typeTag);
        }
        return new CapabilityInfo(
                id,
                "runtime",
                displayName,
                description,
                "system-detector",
                "1.0.0",
                "1.0.0",
                "stable",
                List.of(),
                List.of(),
                List.of(),
                tagList,
                List.of(),
                List.of()
        );
    }
}
