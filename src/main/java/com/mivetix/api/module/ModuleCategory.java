/*
 * Categories a module can belong to; OTHER is the only one.
 */
package com.mivetix.api.module;

public enum ModuleCategory {
    OTHER
}
