package com.mivetix.core.resource;

import java.util.Locale;
import java.util.Set;

/**
 * Known resource types supported by the engine.
 * <p>
 * Each type is associated with a stable id and a set of file extensions used to
 * classify assets.
 */
public enum ResourceType {
    /** 2D image textures (png/jpg/jpeg/tga/webp). */
    TEXTURE("texture", Set.of("png", "jpg", "jpeg", "tga", "webp")),
    /** Audio resources (ogg/wav/mp3). */
    SOUND("sound", Set.of("ogg", "wav", "mp3")),
    /** Data packs (zip/mcpack). */
    DATA_PACK("datapack", Set.of("zip", "mcpack")),
    /** Models (json/bbmodel). */
    MODEL("model", Set.of("json", "bbmodel")),
    /** Fonts (ttf/otf). */
    FONT("font", Set.of("ttf", "otf")),
    /** Theme definitions and color palettes. */
    THEME("theme", Set.of("json")),
    /** Localization bundles. */
    LOCALIZATION("localization", Set.of("json", "properties")),
    /** Shader sources. */
    SHADER("shader", Set.of("vsh", "fsh", "glsl")),
    /** Generic plugin-provided resources. */
    PLUGIN_RESOURCE("plugin", Set.of("zip", "json", "png")),
    /** Unknown / unclassified. */
    OTHER("other", Set.of());

    private final String id;
    private final Set<String> extensions;

    ResourceType(String id, Set<String> extensions) {
        this.id = id;
        this.extensions = extensions;
    }

    /** Stable identifier used in manifests and registry entries. */
    public String id() {
        return id;
    }

    /** Lower-case file extensions that map to this type. */
    public Set<String> extensions() {
        return extensions;
    }

    /**
     * Resolve a type from its id or enum name, such as "texture" or "data_pack".
     *
     * @param name type id or enum name
     * @return the matching type, or {@link #OTHER} if unknown
     */
    public static ResourceType fromName(String name) {
        if (name == null || name.isBlank()) {
            return OTHER;
        }
        // Matching is case-insensitive and treats '-' as '_'. For example, " Data-Pack " becomes
        // "data_pack" and matches DATA_PACK by enum name.
        String normalized = name.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (ResourceType type : ResourceType.values()) {
            // Either the id ("datapack") or the lower-cased enum name ("data_pack") matches.
            if (type.id.equals(normalized) || type.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return type;
            }
        }
        return OTHER;
    }

    /**
     * Infer a resource type from a file path using directory conventions first,
     * then file extension.
     *
     * @param path the relative or absolute asset path
     * @return the inferred type, or {@link #OTHER}
     */
    public static ResourceType fromPath(String path) {
        if (path == null || path.isBlank()) {
            return OTHER;
        }
        String clean = path;
        // Everything from '?' onward is dropped, so "a.png?v=2" is classified by ".png".
        int query = clean.indexOf('?');
        if (query >= 0) {
            clean = clean.substring(0, query);
        }
        // Backslash separators are read as '/', so "assets\\lang\\en.json" matches "/lang/".
        String lower = clean.toLowerCase(Locale.ROOT).replace('\\', '/');
        // A leading separator is added so relative paths like "textures/a.png" still match
        // "/textures/".
        if (!lower.startsWith("/")) {
            lower = "/" + lower;
        }

        // Directory checks run before the extension and the first match wins. For example,
        // "/lang/textures/a.png" is LOCALIZATION.
        if (lower.contains("/lang/")) {
            return LOCALIZATION;
        }
        if (lower.contains("/textures/")) {
            return TEXTURE;
        }
        if (lower.contains("/models/")) {
            return MODEL;
        }
        if (lower.contains("/sounds/")) {
            return SOUND;
        }
        if (lower.contains("/shaders/")) {
            return SHADER;
        }
        if (lower.contains("/fonts/")) {
            return FONT;
        }

        int slash = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        int dot = clean.lastIndexOf('.');
        // A dot before the last separator is not an extension, so "pack.d/readme" is OTHER.
        if (dot < 0 || dot < slash) {
            return OTHER;
        }
        String ext = clean.substring(dot + 1).toLowerCase(Locale.ROOT);
        // Declaration order settles shared extensions. "json" always resolves to MODEL, never
        // THEME or LOCALIZATION, and "png" resolves to TEXTURE.
        for (ResourceType type : ResourceType.values()) {
            if (type.extensions.contains(ext)) {
                return type;
            }
        }
        return OTHER;
    }
}
