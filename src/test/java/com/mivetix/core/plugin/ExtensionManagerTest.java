/*
 * Drives ExtensionManager through the lifecycle with TestPlugin, which logs every hook as
 * "hook:id" into the shared calls list and can be told to throw in one named hook. Hooks run in
 * this order: construct at register, init at initialize, enable at start, then disable and
 * shutdown. The tests check that dependencies are enabled first and disabled last. They also check
 * that missing or cyclic dependencies block start, that a throwing hook leaves the extension
 * FAILED, and that reload keeps captured state.
 */
package com.mivetix.core.plugin;

import com.mivetix.api.plugin.PluginMetadata;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtensionManagerTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Set failIn to a hook name ("init", "enable" and so on) to make that hook throw after it has
     * been logged. An empty string never matches.
     */
    private class TestPlugin extends AbstractPlugin implements ReloadAware {
        String failIn = "";
        int counter;

        TestPlugin(String id, String... deps) {
            metadata = new PluginMetadata(id, "Plugin " + id, "1.0", Set.of(deps));
        }

        private void hook(String name) {
            calls.add(name + ":" + id());
            if (failIn.equals(name)) throw new IllegalStateException(name + " failed");
        }

        @Override public void onConstruct() { hook("construct"); }
        @Override public void onInit() { hook("init"); }
        @Override public void onEnable() { hook("enable"); }
        @Override public void onDisable() { hook("disable"); }
        @Override public void onShutdown() { hook("shutdown"); }
        /**
         * Reload round-trips the counter through this map. restoreState casts it back to Integer.
         */
        @Override public Map<String, Object> captureState() { return Map.of("counter", counter); }
        @Override public void restoreState(Map<String, Object> state) { counter = (Integer) state.get("counter"); }
    }

    @Test
    void lifecycleInDependencyOrder() {
        ExtensionManager manager = new ExtensionManager();
        TestPlugin a = new TestPlugin("a", "b");
        manager.register(a);
        manager.register(new TestPlugin("b"));
        manager.initialize("a");
        manager.initialize("b");

        assertEquals(2, manager.startAll());
        // Entries 0 to 3 are construct:a, construct:b, init:a and init:b, made by register and
        // initialize. So entries 4 and 5 show b enabled before a, because a depends on b.
        assertEquals(List.of("enable:b", "enable:a"), calls.subList(4, 6));

        a.counter = 7;
        // Reload must return a to started and restore counter 7 through captureState and
        // restoreState.
        assertTrue(manager.reload("a"));
        assertTrue(manager.isStarted("a"));
        assertEquals(7, a.counter);

        assertTrue(manager.stop("a"));
        assertEquals(ExtensionPhase.STOPPED, manager.phaseOf("a"));
        // A STOPPED extension must be initialized again before start can enable it.
        manager.initialize("a");
        manager.start("a");
        calls.clear();
        manager.shutdown();
        // Shutdown disables in reverse dependency order, a before b, and then removes every
        // extension.
        assertEquals(List.of("disable:a", "disable:b"), calls.subList(0, 2));
        assertEquals(0, manager.extensionCount());
    }

    @Test
    void startRefusedForMissingDependencyAndCycle() {
        ExtensionManager manager = new ExtensionManager();
        // "ghost" is never registered. x and y depend on each other, and z depends on x, so no
        // extension here can start.
        manager.register(new TestPlugin("lonely", "ghost"));
        manager.register(new TestPlugin("x", "y"));
        manager.register(new TestPlugin("y", "x"));
        manager.register(new TestPlugin("z", "x"));
        List.of("lonely", "x", "y", "z").forEach(manager::initialize);

        assertEquals(0, manager.startAll());
        assertEquals(List.of("ghost"), manager.getUnsatisfiedDependencies("lonely"));
        assertTrue(manager.hasCircularDependency("x"));
        // z is not part of the cycle itself, but because it depends on x it is still reported as
        // having a circular dependency.
        assertTrue(manager.hasCircularDependency("z"));
        assertFalse(manager.hasCircularDependency("lonely"));
    }

    @Test
    void failuresLeaveTheExtensionFailed() {
        ExtensionManager manager = new ExtensionManager();
        // Because register calls onConstruct, this extension is FAILED as soon as it is
        // registered.
        TestPlugin broken = new TestPlugin("broken") {
            @Override public void onConstruct() { throw new IllegalStateException("no"); }
        };
        manager.register(broken);
        assertEquals(ExtensionPhase.FAILED, manager.phaseOf("broken"));
        assertFalse(manager.initialize("broken"));

        TestPlugin bad = new TestPlugin("bad");
        bad.failIn = "init";
        manager.register(bad);
        assertFalse(manager.initialize("bad"));
        assertEquals(ExtensionPhase.FAILED, manager.phaseOf("bad"));
        bad.failIn = "";
        // Once failIn is cleared, reload takes an extension out of FAILED all the way to started.
        assertTrue(manager.reload("bad"));
        assertTrue(manager.isStarted("bad"));
    }

    @Test
    void unloadedDependencyIsUnsatisfied() {
        ExtensionManager manager = new ExtensionManager();
        manager.register(new TestPlugin("a", "b"));
        manager.register(new TestPlugin("b"));
        // Being registered is enough to satisfy a dependency, even though b was never initialized
        // or started.
        assertTrue(manager.getUnsatisfiedDependencies("a").isEmpty());

        assertTrue(manager.unload("b"));
        assertNull(manager.phaseOf("b"));
        assertEquals(List.of("b"), manager.getUnsatisfiedDependencies("a"));
        manager.initialize("a");
        assertFalse(manager.start("a"));
    }
}
