/*
 * Holds one scheduled action with its due tick, run count, cancel and completion flags, last error
 * and listener lists. The scheduler calls execute when the due tick is reached. execute runs the
 * action, notifies completion listeners on success or error listeners on a throw, and then either
 * computes the next due tick or marks a one-shot task completed. then and exceptionally wrap
 * callbacks as listeners that settle a TaskHandle, so callers can wait on a run through a future.
 * The state fields are volatile, so a cancel from another thread is visible on the scheduler's
 * next pass.
 */
package com.mivetix.core.scheduler;

import com.mivetix.api.scheduler.TaskPriority;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.scheduler.task.TaskHandle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A scheduled, tick-driven task. Executes a {@link Runnable} synchronously when
 * the scheduler reaches its due tick. Repeating tasks reschedule themselves.
 */
public class TickTask {

    private static final Logger log = LoggerFactory.getLogger(TickTask.class);

    private final String id;
    private final Runnable action;
    private final TaskPriority priority;
    private final long startTick;
    private final long intervalTicks; // 0 = one-shot
    private final long sequence;

    private final List<Runnable> completionListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Throwable>> errorListeners = new CopyOnWriteArrayList<>();
    private final AtomicLong runCount = new AtomicLong();

    private volatile long nextDueTick;
    private volatile boolean cancelled;
    private volatile boolean completed;
    private volatile Throwable lastError;

    TickTask(String id, Runnable action, TaskPriority priority, long startTick, long intervalTicks, long sequence) {
        this.id = id;
        this.action = action;
        // A null priority falls back to NORMAL, so sorting by ordinal in the scheduler never sees
        // null.
        this.priority = priority != null ? priority : TaskPriority.NORMAL;
        this.startTick = startTick;
        this.intervalTicks = intervalTicks;
        this.sequence = sequence;
        this.nextDueTick = startTick;
    }

    void execute(long currentTick) {
        // A task flagged between collection and execution is skipped here.
        if (cancelled || completed) return;
        // The count rises before the action runs, so a failed run still counts and still advances
        // the repeating schedule.
        runCount.incrementAndGet();
        try {
            action.run();
            // lastError reflects only the most recent run: a success clears the error from an
            // earlier failure.
            lastError = null;
            for (Runnable listener : completionListeners) {
                // Each listener is isolated, so one that throws is logged and the rest still run.
                try { listener.run(); } catch (Exception e) { log.error(e, "Tick task completion listener failed for {}", id); }
            }
        } catch (Throwable t) {
            lastError = t;
            log.error(t, "Tick task failed: {}", id);
            for (Consumer<Throwable> listener : errorListeners) {
                try { listener.accept(t); } catch (Exception e) { log.error(e, "Tick task error listener failed for {}", id); }
            }
        }

        if (intervalTicks > 0) {
            // reschedule — skip any ticks already behind us so we don't spin on heavy load
            long next = startTick + (runCount.get() * intervalTicks);
            if (next <= currentTick) next = currentTick + intervalTicks;
            nextDueTick = next;
        } else {
            // A one-shot task completes even if its action threw. Only the error listeners will
            // have run.
            completed = true;
        }
    }

    public String id() { return id; }
    public TaskPriority priority() { return priority; }
    public long startTick() { return startTick; }
    public long intervalTicks() { return intervalTicks; }
    public long nextDueTick() { return nextDueTick; }
    public long runCount() { return runCount.get(); }
    public boolean isRepeating() { return intervalTicks > 0; }
    public boolean isCancelled() { return cancelled; }
    public boolean isCompleted() { return completed; }
    public Throwable lastError() { return lastError; }

    /** Cancels this task. Always returns true. */
    public boolean cancel() {
        // Only sets the flag. The scheduler drops the map entry on its next tick pass, or at once
        // through TickScheduler.cancel().
        cancelled = true;
        return true;
    }

    // --- Task chaining (completion listeners) ---

    /** Registers a listener invoked when the task completes successfully. */
    public TaskHandle<Void> then(Runnable next) {
        TaskHandle<Void> handle = TaskHandle.pending(id + "-then");
        // This fires after each successful run. The handle's future settles on the first run, and
        // later complete calls leave it unchanged. If the task never runs successfully, the handle
        // stays pending.
        completionListeners.add(() -> {
            try {
                next.run();
                handle.complete(null);
            } catch (Throwable t) {
                handle.completeExceptionally(t);
            }
        });
        return handle;
    }

    /** Registers a listener invoked when the task throws. */
    public TaskHandle<Void> exceptionally(Consumer<Throwable> handler) {
        TaskHandle<Void> handle = TaskHandle.pending(id + "-onError");
        // Like then, the handle settles on the first failure only, and it stays pending if the
        // action never throws.
        errorListeners.add(t -> {
            try {
                handler.accept(t);
                handle.complete(null);
            } catch (Throwable e) {
                handle.completeExceptionally(e);
            }
        });
        return handle;
    }

    long sequence() { return sequence; }
    /**
     * The live listener list is returned, so additions through it take effect on later runs.
     */
    List<Runnable> completionListeners() { return completionListeners; }
    List<Consumer<Throwable>> errorListeners() { return errorListeners; }
}
