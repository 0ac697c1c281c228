package com.mivetix.core.event;

import com.mivetix.api.event.Event;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.event.EventDiagnostics;
import com.mivetix.api.event.EventPriority;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Default implementation of the priority event bus.
 *
 * <p>Listeners are grouped by event type and stored in a {@link
 * CopyOnWriteArrayList} so iteration during dispatch is safe against
 * concurrent {@code register} / {@code unregister} calls. On every post the
 * listeners are copied and ordered by the ordinal of their {@link EventPriority}.
 *
 * <p><b>Cancellation:</b> when a cancellable event is cancelled, listeners
 * whose priority ordinal is above {@code NORMAL} are skipped, except
 * {@code MONITOR} listeners, which always receive the event.
 */
public class EventBusImpl implements EventBus {

    private static final Logger log = LoggerFactory.getLogger(EventBusImpl.class);

    private final Map<Class<?>, List<RegisteredListener<?>>> listeners = new ConcurrentHashMap<>();
    private final ExecutorService asyncExecutor;
    private final boolean ownsExecutor;
    private final AtomicLong posted = new AtomicLong();
    private final AtomicLong dispatched = new AtomicLong();
    private final AtomicLong asyncDispatched = new AtomicLong();
    private final AtomicLong deadEvents = new AtomicLong();
    private final AtomicLong listenerErrors = new AtomicLong();
    private final AtomicLong cancelledDispatches = new AtomicLong();
    private volatile Consumer<Event> deadEventListener;

    /**
     * Create a new event bus with a dedicated cached-thread-pool executor for
     * async dispatch. {@link #shutdown()} will tear down the executor.
     */
    public EventBusImpl() {
        // Daemon threads, so pending async dispatch does not keep the JVM alive.
        this(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "event-bus-async");
            thread.setDaemon(true);
            return thread;
        }), true);
    }

    /**
     * Create a new event bus using the given executor for async dispatch.
     *
     * @param asyncExecutor executor for async dispatch
     * @param ownsExecutor  whether {@link #shutdown()} shuts the executor down
     */
    public EventBusImpl(ExecutorService asyncExecutor, boolean ownsExecutor) {
        this.asyncExecutor = asyncExecutor;
        this.ownsExecutor = ownsExecutor;
    }

    /**
     * A null priority is stored as NORMAL. compute creates each type's list and adds to it
     * atomically, so concurrent first registrations share one list and an unregister emptying it
     * cannot drop the new listener.
     */
    public <T extends Event> void register(Class<T> type, EventPriority priority, Consumer<T> listener) {
        if (type == null || listener == null) {
            throw new IllegalArgumentException("type and listener must not be null");
        }
        EventPriority effective = (priority != null) ? priority : EventPriority.NORMAL;
        listeners.compute(type, (k, list) -> {
            List<RegisteredListener<?>> target = list != null ? list : new CopyOnWriteArrayList<>();
            target.add(new RegisteredListener<>(effective, listener));
            return target;
        });
    }

    public <T extends Event> void register(Class<T> type, Consumer<T> listener) {
        register(type, EventPriority.NORMAL, listener);
    }

    /**
     * Listeners are matched by reference, so an equal but different lambda instance removes
     * nothing. Every registration of this instance is removed, whatever its priority.
     */
    public <T extends Event> void unregister(Class<T> type, Consumer<T> listener) {
        List<RegisteredListener<?>> list = listeners.get(type);
        if (list == null) return;
        list.removeIf(reg -> reg.listener() == listener);
        if (list.isEmpty()) {
            // Checked again under the map's lock, so a listener registered meanwhile keeps the list.
            listeners.computeIfPresent(type, (k, current) -> current.isEmpty() ? null : current);
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        posted.incrementAndGet();

        // Lookup uses the exact runtime class. Listeners registered for a supertype or interface
        // do not receive subclass events.
        Class<?> eventType = event.getClass();
        List<RegisteredListener<?>> list = listeners.get(eventType);

        if (list == null || list.isEmpty()) {
            deadEvents.incrementAndGet();
            notifyDeadEvent(event);
            return event;
        }

        // The sort is ascending by ordinal and stable, so a lower ordinal runs first and equal
        // priorities keep registration order.
        List<RegisteredListener<?>> snapshot = sortListeners(list);
        for (RegisteredListener<?> reg : snapshot) {
            if (reg.priority() == EventPriority.MONITOR) {
                // MONITOR listeners run even for cancelled events.
                runListener(reg, event);
                continue;
            }
            // Cancellation is re-read for every listener, so cancelling inside one listener
            // affects only the listeners after it in this post.
            if (event.isCancellable() && event.isCancelled()
                    && reg.priority().ordinal() > EventPriority.NORMAL.ordinal()) {
                continue;
            }
            runListener(reg, event);
        }

        // Counts posts that found a listener list, not individual listener invocations.
        dispatched.incrementAndGet();
        if (event.isCancellable() && event.isCancelled()) {
            cancelledDispatches.incrementAndGet();
        }
        return event;
    }

    public <T extends Event> T post(T event, EventPriority minPriority) {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        // Returns before touching posted, because the one-argument post counts the event itself.
        if (minPriority == null) {
            return post(event);
        }
        posted.incrementAndGet();

        Class<?> eventType = event.getClass();
        List<RegisteredListener<?>> list = listeners.get(eventType);
        if (list == null || list.isEmpty()) {
            deadEvents.incrementAndGet();
            notifyDeadEvent(event);
            return event;
        }

        int minOrdinal = minPriority.ordinal();
        List<RegisteredListener<?>> snapshot = sortListeners(list);
        // Only the ordinal filter applies here. Cancellation is never consulted, and MONITOR gets
        // no special case.
        for (RegisteredListener<?> reg : snapshot) {
            if (reg.priority().ordinal() > minOrdinal) {
                continue;
            }
            runListener(reg, event);
        }
        dispatched.incrementAndGet();
        if (event.isCancellable() && event.isCancelled()) {
            cancelledDispatches.incrementAndGet();
        }
        return event;
    }

    public <T extends Event> CompletableFuture<Void> postAsync(T event) {
        // Counted at submission. The task's post also increments posted. A null event makes the
        // future complete exceptionally rather than throwing to the caller.
        asyncDispatched.incrementAndGet();
        return CompletableFuture.runAsync(() -> post(event), asyncExecutor);
    }

    public <T extends Event> CompletableFuture<Void> postAsync(T event, EventPriority minPriority) {
        asyncDispatched.incrementAndGet();
        return CompletableFuture.runAsync(() -> post(event, minPriority), asyncExecutor);
    }

    public void setDeadEventListener(Consumer<Event> handler) {
        this.deadEventListener = handler;
    }

    /**
     * Each counter is read separately, so the values may come from slightly different moments.
     */
    public EventDiagnostics diagnostics() {
        return new EventDiagnostics(
                posted.get(),
                dispatched.get(),
                asyncDispatched.get(),
                deadEvents.get(),
                listenerErrors.get(),
                cancelledDispatches.get()
        );
    }

    /**
     * Remove all listeners. Diagnostics counters are left unchanged.
     */
    public void clear() {
        listeners.clear();
    }

    /** @return the total number of registered listeners across all event types. */
    public int listenerCount() {
        return listeners.values().stream().mapToInt(List::size).sum();
    }

    /** @return the number of listeners registered for an event type. */
    public int listenerCount(Class<?> type) {
        List<RegisteredListener<?>> list = listeners.get(type);
        return list == null ? 0 : list.size();
    }

    /** @return the number of distinct event types with at least one listener. */
    public int eventTypeCount() {
        return listeners.size();
    }

    /** Shutdown the async executor if this bus owns it. */
    public void shutdown() {
        // An injected executor that this bus does not own is left running.
        if (ownsExecutor) {
            asyncExecutor.shutdown();
            try {
                // Waits at most 2 seconds for in-flight async posts before forcing termination.
                if (!asyncExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    asyncExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                asyncExecutor.shutdownNow();
                // Restores the interrupt flag so callers still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private <T extends Event> void runListener(RegisteredListener<?> reg, T event) {
        // Only Exception is caught, not Error. A failing listener is counted and logged, and the
        // remaining listeners still run.
        try {
            ((Consumer<T>) reg.listener()).accept(event);
        } catch (Exception e) {
            listenerErrors.incrementAndGet();
            log.error(e, "Exception in event handler for {}: {}", event.getClass().getSimpleName(), e.getMessage());
        }
    }

    private void notifyDeadEvent(Event event) {
        // Reads the volatile field once, so the null check and the call use the same handler.
        Consumer<Event> handler = deadEventListener;
        if (handler != null) {
            try {
                handler.accept(event);
            } catch (Exception e) {
                log.error(e, "Dead event handler failed for {}", event.getClass().getSimpleName());
            }
        }
    }

    private static List<RegisteredListener<?>> sortListeners(List<RegisteredListener<?>> list) {
        List<RegisteredListener<?>> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingInt(r -> r.priority().ordinal()));
        return sorted;
    }

    private record RegisteredListener<T>(EventPriority priority, Consumer<T> listener) {
    }
}
