/*
 * Checks TickScheduler. Tasks become due after a tick delay and run in priority order within one
 * tick. Repeating tasks stay pending and count their runs. A cancelled task never runs. then and
 * exceptionally continuations fire in the same tick as the task they follow.
 */
package com.mivetix.core.scheduler;

import com.mivetix.api.scheduler.TaskPriority;
import com.mivetix.core.scheduler.task.TaskHandle;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TickSchedulerTest {

    private final TickScheduler scheduler = new TickScheduler();
    private final List<String> runs = new ArrayList<>();

    @Test
    void tasksRunByPriorityAndRepeat() {
        scheduler.scheduleAfterTicks(2, TaskPriority.LOW, () -> runs.add("low"));
        scheduler.scheduleAfterTicks(2, TaskPriority.HIGH, () -> runs.add("high"));
        TickTask repeating = scheduler.scheduleEveryTicks(1, () -> runs.add("every"));
        TickTask cancelled = scheduler.scheduleAfterTicks(1, () -> runs.add("cancelled"));
        // A second cancel of the same id returns false, as asserted at the end of the test.
        assertTrue(scheduler.cancel(cancelled.id()));

        scheduler.tick();
        assertEquals(List.of("every"), runs);
        scheduler.tick();
        // On tick 2, HIGH runs first, then the repeating task scheduled without a priority, then
        // LOW.
        assertEquals(List.of("every", "high", "every", "low"), runs);
        // Only the repeating task stays pending. The one-shot tasks are removed after running.
        assertEquals(1, scheduler.pendingCount());
        assertEquals(2, repeating.runCount());
        assertFalse(scheduler.cancel(cancelled.id()));
    }

    @Test
    void thenAndExceptionally() {
        TickTask ok = scheduler.scheduleAfterTicks(1, () -> runs.add("ok"));
        TaskHandle<Void> next = ok.then(() -> runs.add("then"));
        TickTask failing = scheduler.scheduleAfterTicks(1, () -> { throw new IllegalStateException("boom"); });
        List<Throwable> errors = new ArrayList<>();
        TaskHandle<Void> recovered = failing.exceptionally(errors::add);
        // A continuation on a task that threw never completes. Only the exceptionally branch
        // receives the error, and the task keeps it as lastError.
        TaskHandle<Void> neverDone = failing.then(() -> runs.add("not run"));

        scheduler.tick();
        assertEquals(List.of("ok", "then"), runs);
        assertTrue(next.isDone());
        assertTrue(recovered.isDone());
        assertEquals("boom", errors.get(0).getMessage());
        assertFalse(neverDone.isDone());
        assertEquals("boom", failing.lastError().getMessage());
    }
}
