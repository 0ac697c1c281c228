/*
 * Exercises EventBusImpl dispatch: priority order, cancellation, priority-bounded posting, async
 * posting, dead events, listener failures and diagnostics. JUnit creates a fresh instance per
 * test, so each test gets a new bus and an empty seen list.
 */
package com.mivetix.core.event;

import com.mivetix.api.event.Event;
import com.mivetix.api.event.EventDiagnostics;
import com.mivetix.api.event.EventPriority;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class EventBusImplTest {

    /**
     * A mutable flag lets a listener cancel the event by plain assignment.
     */
    static final class Chat implements Event {
        boolean cancelled;

        @Override public boolean isCancellable() { return true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    record Tick() implements Event {}

    private final EventBusImpl bus = new EventBusImpl();
    private final List<String> seen = new ArrayList<>();

    private void listen(EventPriority priority) {
        bus.register(Chat.class, priority, e -> seen.add(priority.name()));
    }

    @Test
    void priorityOrderAndCancellation() {
        listen(EventPriority.MONITOR);
        listen(EventPriority.LOW);
        listen(EventPriority.HIGHEST);
        // This cancels at NORMAL: the later NORMAL listener still runs and MONITOR still sees the
        // event, but LOW is skipped.
        bus.register(Chat.class, EventPriority.NORMAL, e -> e.cancelled = true);
        listen(EventPriority.NORMAL);

        bus.post(new Chat());
        assertEquals(List.of("HIGHEST", "NORMAL", "MONITOR"), seen);

        seen.clear();
        // With NORMAL passed, dispatch stops after NORMAL, so MONITOR does not record.
        bus.post(new Chat(), EventPriority.NORMAL);
        assertEquals(List.of("HIGHEST", "NORMAL"), seen);
    }

    @Test
    void asyncDeadEventsErrorsAndDiagnostics() throws Exception {
        List<Event> dead = new ArrayList<>();
        bus.setDeadEventListener(dead::add);
        // The throwing listener must not stop the LOW listener.
        bus.register(Chat.class, e -> { throw new IllegalStateException("listener bug"); });
        listen(EventPriority.LOW);

        bus.postAsync(new Chat()).get(5, TimeUnit.SECONDS);
        assertEquals(List.of("LOW"), seen);
        Tick tick = new Tick();
        // Tick has no listeners, so the same instance goes to the dead-event listener.
        bus.post(tick);
        assertSame(tick, dead.get(0));

        assertEquals(new EventDiagnostics(2, 1, 1, 1, 1, 0), bus.diagnostics());
        bus.shutdown();
    }
}
