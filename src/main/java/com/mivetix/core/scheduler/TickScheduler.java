/*
 * Keeps tasks in a concurrent map keyed by id and runs them only when a caller moves a tick
 * counter forward. advance raises the counter one step at a time and calls runDueTasks after each
 * step. That pass drops cancelled or completed entries, gathers the tasks whose due tick has been
 * reached, orders them and runs each through TickTask.execute. One-shot tasks are removed once
 * they complete, while repeating tasks stay in the map and TickTask itself moves their due tick
 * forward. shutdown clears the running flag, so later advance calls do nothing.
 */
package com.mivetix.core.scheduler;

import com.mivetix.api.scheduler.TaskPriority;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tick-driven deterministic scheduler. Tasks run only when {@link #tick()} or
 * {@link #advance(long)} is called — there is no wall-clock or async execution.
 */
public class TickScheduler {

    private static final Logger log = LoggerFactory.getLogger(TickScheduler.class);

    private final Map<String, TickTask> tasks = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private volatile long currentTick = 0;
    private volatile boolean running = true;

    // --- Scheduling ---

    public TickTask scheduleEveryTicks(long intervalTicks, Runnable action) {
        return scheduleEveryTicks(intervalTicks, TaskPriority.NORMAL, action);
    }

    public TickTask scheduleEveryTicks(long intervalTicks, TaskPriority priority, Runnable action) {
        if (intervalTicks < 1) throw new IllegalArgumentException("intervalTicks must be >= 1");
        if (action == null) throw new IllegalArgumentException("action must not be null");
        // The first run comes one full interval after the current tick: at tick 5 with interval 3,
        // the task is due at tick 8.
        long startTick = currentTick + intervalTicks;
        TickTask task = new TickTask(nextId(), action, priority, startTick, intervalTicks, sequence.getAndIncrement());
        tasks.put(task.id(), task);
        return task;
    }

    public TickTask scheduleAfterTicks(long delayTicks, Runnable action) {
        return scheduleAfterTicks(delayTicks, TaskPriority.NORMAL, action);
    }

    public TickTask scheduleAfterTicks(long delayTicks, TaskPriority priority, Runnable action) {
        if (delayTicks < 0) throw new IllegalArgumentException("delayTicks must not be negative");
        if (action == null) throw new IllegalArgumentException("action must not be null");
        // A delay of 0 still waits for the next step, because advance raises currentTick before
        // running tasks. At tick 5 the due tick is 5, and the task runs when tick() moves the
        // counter to 6.
        long dueTick = currentTick + delayTicks;
        TickTask task = new TickTask(nextId(), action, priority, dueTick, 0, sequence.getAndIncrement());
        tasks.put(task.id(), task);
        return task;
    }

    // --- Time control ---

    public void tick() {
        advance(1);
    }

    public void advance(long ticks) {
        if (ticks < 0) throw new IllegalArgumentException("ticks must not be negative");
        for (long i = 0; i < ticks; i++) {
            // The flag is checked before every step, so a shutdown issued by a task stops the
            // remaining steps of the same advance call.
            if (!running) break;
            currentTick++;
            runDueTasks();
        }
    }

    private void runDueTasks() {
        // Due tasks are chosen against this tick, read once for the whole pass.
        long now = currentTick;
        // collect due tasks, ordered by priority then next-due-tick then sequence
        List<TickTask> due = new ArrayList<>();
        for (TickTask task : tasks.values()) {
            // A task cancelled through its own handle is dropped here.
            if (task.isCancelled() || task.isCompleted()) {
                tasks.remove(task.id());
                continue;
            }
            if (task.nextDueTick() <= now) due.add(task);
        }
        if (due.isEmpty()) return;

        // Lower priority ordinals run first. Ties go to the earlier due tick, then to the earlier
        // creation sequence, so tasks of equal priority and due tick run in the order they were
        // scheduled.
        due.sort(Comparator.<TickTask>comparingInt(t -> t.priority().ordinal())
                .thenComparingLong(TickTask::nextDueTick)
                .thenComparingLong(TickTask::sequence));

        for (TickTask task : due) {
            int guard = 0;
            // For a repeating task, execute sets nextDueTick above currentTick, and a one-shot
            // task completes after one run. Either way this loop normally executes a task once per
            // pass. The guard caps it at 10,000 runs.
            while (!task.isCancelled() && !task.isCompleted() && task.nextDueTick() <= currentTick) {
                if (guard++ >= 10_000) break; // safety valve against runaway loops
                task.execute(currentTick);
            }
            // Tasks cancelled through TickTask.cancel() stay in the map until the next pass, and
            // are counted by pendingCount() and taskCount() until then.
            if (task.isCompleted()) tasks.remove(task.id());
        }
    }

    // --- Queries ---

    public long currentTick() {
        return currentTick;
    }

    public int pendingCount() {
        return tasks.size();
    }

    // --- Lifecycle ---

    public boolean cancel(String taskId) {
        // The entry is removed before the flag is set, so the task leaves the map at once instead
        // of waiting for the next pass.
        TickTask task = tasks.remove(taskId);
        if (task == null) return false;
        task.cancel();
        return true;
    }

    public void cancelAll() {
        tasks.values().forEach(TickTask::cancel);
        // Each task is flagged before the map is emptied, so handles held by callers report
        // cancellation.
        tasks.clear();
    }

    public Optional<TickTask> get(String taskId) {
        return Optional.ofNullable(tasks.get(taskId));
    }

    public int taskCount() {
        return tasks.size();
    }

    /** Removes all tasks without cancelling them. */
    public void clear() {
        tasks.clear();
    }

    public boolean isRunning() {
        return running;
    }

    public void shutdown() {
        // running is cleared first, so an advance loop in progress stops at its next step check.
        running = false;
        cancelAll();
    }

    private String nextId() {
        // The id draws on the same counter as the task's sequence, so each schedule call advances
        // that counter twice. System.nanoTime() is appended to the counter value.
        return "tick-task-" + sequence.incrementAndGet() + "-" + System.nanoTime();
    }
}
