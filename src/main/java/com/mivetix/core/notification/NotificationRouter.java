package com.mivetix.core.notification;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Routes notification events to delivery channel handlers, tracks delivery
 * counts, and provides a registration API so adapter modules can plug in their
 * own channel implementations.
 *
 * <p>Channel handlers are {@link Consumer} instances that receive
 * {@link NotificationEventBus.NotificationEvent} objects. Channels without a
 * registered handler still have their delivery counts recorded.</p>
 */
public class NotificationRouter {
    private static final Logger log = LoggerFactory.getLogger(NotificationRouter.class);

    private final Map<NotificationChannel, Consumer<NotificationEventBus.NotificationEvent>> handlers
            = new ConcurrentHashMap<>();
    /**
     * Counts routing attempts per channel. They are kept separately from handlers, so channels
     * without a handler still get counted.
     */
    private final Map<NotificationChannel, AtomicInteger> deliveryCounts
            = new ConcurrentHashMap<>();

    /**
     * Registers a channel handler. Calling again for the same channel replaces
     * the previous handler.
     *
     * @param channel channel identifier
     * @param handler handler to invoke when an event is routed to this channel
     */
    public void registerHandler(NotificationChannel channel,
                                Consumer<NotificationEventBus.NotificationEvent> handler) {
        if (channel == null || handler == null) {
            throw new IllegalArgumentException("channel and handler must not be null");
        }
        handlers.put(channel, handler);
    }

    /**
     * Removes a previously registered handler.
     *
     * @param channel channel to deregister
     */
    public void unregisterHandler(NotificationChannel channel) {
        handlers.remove(channel);
    }

    public boolean hasHandler(NotificationChannel channel) {
        return handlers.containsKey(channel);
    }

    /**
     * Delivers an event to the resolved channels. Channels that have a handler
     * are notified synchronously; channels without a handler still increment
     * delivery counts (no-op delivery).
     *
     * @param event           notification event
     * @param preferredChannels channels to use; the defaults for the event's priority when null or empty
     * @return set of channels the event was routed to
     */
    public Set<NotificationChannel> route(NotificationEventBus.NotificationEvent event,
                                           Set<NotificationChannel> preferredChannels) {
        if (event == null) {
            return Set.of();
        }
        // Copies the caller's set so later changes to it do not affect this loop. An empty
        // preferred set uses the priority defaults, the same as null.
        Set<NotificationChannel> channels = preferredChannels != null && !preferredChannels.isEmpty()
                ? EnumSet.copyOf(preferredChannels)
                : NotificationChannel.defaultsFor(event.priority());
        for (NotificationChannel channel : channels) {
            Consumer<NotificationEventBus.NotificationEvent> handler = handlers.get(channel);
            // Counts before the handler runs, so a count means the event was routed, not that it
            // was delivered.
            deliveryCounts.computeIfAbsent(channel, c -> new AtomicInteger()).incrementAndGet();
            if (handler != null) {
                // Handlers run on the caller's thread. A handler that fails is logged and does not
                // stop delivery to the remaining channels.
                try {
                    handler.accept(event);
                } catch (Exception e) {
                    log.error(e, "Notification channel handler failed for {}", channel);
                }
            }
        }
        return Collections.unmodifiableSet(channels);
    }

    /**
     * Returns the delivery count for a channel.
     *
     * @param channel channel id
     * @return number of events routed to that channel
     */
    public int deliveryCount(NotificationChannel channel) {
        AtomicInteger count = deliveryCounts.get(channel);
        return count == null ? 0 : count.get();
    }

    public Map<NotificationChannel, Integer> deliveryCounts() {
        // An EnumMap snapshot gives a stable copy in enum order. Later deliveries do not change
        // it.
        Map<NotificationChannel, Integer> snapshot = new EnumMap<>(NotificationChannel.class);
        deliveryCounts.forEach((channel, count) -> snapshot.put(channel, count.get()));
        return Collections.unmodifiableMap(snapshot);
    }

    public int handlerCount() {
        return handlers.size();
    }

    public void clear() {
        // Resets both handlers and counts. Adapters must register their handlers again.
        handlers.clear();
        deliveryCounts.clear();
    }
}
