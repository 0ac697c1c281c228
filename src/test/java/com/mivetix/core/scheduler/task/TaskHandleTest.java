/*
 * Checks TaskHandle chaining: mapping with then, combining value and error with handle, recovering
 * with exceptionally, and cancelling before the executor runs the work.
 */
package com.mivetix.core.scheduler.task;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskHandleTest {

    @Test
    void thenHandleAndExceptionally() {
        // Runnable::run executes the work on the calling thread, so the result is ready before the
        // next line. Here 20 maps to 20 * 2 + 2 = 42.
        TaskHandle<Integer> handle = TaskHandle.submit("calc", () -> 20, Runnable::run);
        assertEquals(Optional.of(42), handle.then(v -> v * 2 + 2).result());
        assertEquals("20/null", handle.handle((v, e) -> v + "/" + e).join());

        TaskHandle<Integer> failed = TaskHandle.submit("fail", () -> { throw new IllegalStateException("bad"); }, Runnable::run);
        TaskHandle<Integer> mapped = failed.then(v -> v + 1);
        assertEquals("bad", mapped.error().orElseThrow().getMessage());
        assertEquals(Optional.of(-1), mapped.exceptionally(e -> -1).result());
    }

    @Test
    void cancelBeforeRunSkipsTheAction() {
        Runnable[] queued = new Runnable[1];
        TaskHandle<String> handle = TaskHandle.submit("later", () -> "ran", r -> queued[0] = r);
        // The executor only stores the work. Cancelling first means running it later does nothing,
        // leaving no result and an error present.
        assertTrue(handle.cancel());
        queued[0].run();
        assertTrue(handle.isCancelled());
        assertFalse(handle.result().isPresent());
        assertTrue(handle.error().isPresent());
    }
}
