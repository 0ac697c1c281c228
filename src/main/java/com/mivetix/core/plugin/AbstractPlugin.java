/*
 * Implements Plugin's id, name and version by reading them from the metadata, and reports category
 * OTHER unless a subclass overrides it.
 */
package com.mivetix.core.plugin;

import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.plugin.Plugin;
import com.mivetix.api.plugin.PluginMetadata;

/**
 * Abstract plugin base class.
 */
public abstract class AbstractPlugin implements Plugin {

    /**
     * Starts null, so a subclass must assign it before id(), name() or version() are called.
     */
    protected PluginMetadata metadata;

    @Override
    public PluginMetadata metadata() {
        return metadata;
    }

    @Override
    public String id() {
        // Goes through metadata() rather than the field, so a subclass that overrides metadata()
        // changes these values too.
        return metadata().id();
    }

    @Override
    public String name() {
        return metadata().name();
    }

    @Override
    public String version() {
        return metadata().version().toString();
    }

    /**
     * 模块分类 (optional, defaults to OTHER).
     */
    public ModuleCategory category() {
        return ModuleCategory.OTHER;
    }
}
