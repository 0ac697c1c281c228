/*
 * Exercises JsonConfig, a store of dotted-path values kept in a JSON file, through typed getters,
 * validators, change listeners, file round trips, string parsing and malformed input. Each test
 * builds its own instance on a file in the JUnit temporary directory. flattened() is the common
 * view compared against, with nested objects surfacing as dotted keys such as o.t.
 */
package com.mivetix.core.config;

import com.mivetix.api.config.IConfigurationValidator.ValidationResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonConfigTest {

    @TempDir
    Path dir;

    @Test
    void typedAccessValidatorsAndListeners() {
        JsonConfig config = new JsonConfig("ui", "main", dir.resolve("main.json"));
        AtomicInteger changes = new AtomicInteger();
        config.onChanged(c -> changes.incrementAndGet());
        // The validator passes only positive Integer values, and the pattern variable i binds the
        // cast value inside the same condition.
        config.registerValidator("ui.scale", (path, value) ->
                value instanceof Integer i && i > 0 ? ValidationResult.ok() : ValidationResult.fail("positive"));

        config.set("ui.scale", 2);
        // The validator rejects this, so ui.scale stays 2 and no change is reported.
        config.set("ui.scale", -1);
        config.set("ui.theme", "dark");
        assertEquals(2, config.getInt("ui.scale", 0));
        assertEquals(Mode.DARK, config.getEnum("ui.theme", Mode.class, Mode.LIGHT));
        // The stored Integer is not a string, so the default x comes back instead of a conversion.
        assertEquals("x", config.getString("ui.scale", "x"));
        assertTrue(config.has("ui.theme"));

        config.remove("ui.theme");
        assertFalse(config.has("ui.theme"));
        // There are three changes: the two accepted sets and the remove, while the rejected -1
        // fires no listener.
        assertEquals(3, changes.get());
    }

    enum Mode { LIGHT, DARK }

    @Test
    void saveAndLoadRoundTrip() throws Exception {
        Path file = dir.resolve("round.json");
        JsonConfig config = new JsonConfig("game", "round", file);
        config.set("count", 42);
        // This exceeds int range, so it must come back as Long, while 42 must stay Integer.
        config.set("stamp", 1700000000000L);
        config.set("tiny", 0.0005);
        config.set("on", true);
        // Backslashes, quotes and a newline check escaping, and the braces and brackets below sit
        // inside strings to check that the parser ignores them there.
        config.set("path", "C:\\Games \"x\"\n\\");
        config.set("nested.inner.value", "a}b");
        config.set("items", List.of("x]", 2, "q\"{"));
        config.save();

        JsonConfig loaded = new JsonConfig("game", "round", file);
        loaded.load();
        assertEquals(config.flattened(), loaded.flattened());
        assertEquals(Integer.class, loaded.flattened().get("count").getClass());
        assertEquals(Long.class, loaded.flattened().get("stamp").getClass());

        loaded.save();
        loaded.load();
        assertEquals("C:\\Games \"x\"\n\\", loaded.getString("path", null));

        // Load replaces everything, so keys absent from the file vanish and the null-valued gone
        // is dropped.
        Files.writeString(file, "{\"gone\": null, \"count\": 7}");
        loaded.load();
        assertEquals(Map.of("count", 7), loaded.flattened());
    }

    @Test
    void bracketsInsideStringsParse() {
        JsonConfig config = new JsonConfig("p", "p", dir.resolve("p.json"));
        config.loadFromString("{\"o\":{\"t\":\"a}b\"},\"l\":[\"x]\"],\"e\":-2.5e3}");
        assertEquals(Map.of("o.t", "a}b", "l", List.of("x]"), "e", -2500.0), config.flattened());
    }

    @Test
    void malformedFileIsAnErrorNotAThrow() throws Exception {
        Path file = dir.resolve("bad.json");
        JsonConfig config = new JsonConfig("bad", "bad", file);
        config.set("kept", 1);
        // These are an unterminated string and an integer beyond long range, and each failed load
        // leaves the previous content, kept=1, in place.
        for (String text : List.of("{\"a\": {\"b\": \"unterminated}", "{\"n\": 99999999999999999999}")) {
            Files.writeString(file, text);
            config.load();
            assertEquals(1, config.getInt("kept", 0));
        }
        // Unlike a failed file load, malformed text here leaves the config empty.
        config.loadFromString("{\"a\": \"x");
        assertEquals(0, config.keyCount());
    }
}
