/*
 * Maps each user action on a notification to an event-bus call and a history record. The event is
 * first looked up by id; the bus is then told to dismiss, snooze or acknowledge it; and the event
 * as found is archived with the matching status and an action label. Retry and open-module both
 * end in acknowledgement and differ only in their label. Copy-details and view-log change nothing
 * and only format the event as text.
 */
package com.mivetix.core.notification;

import java.time.Duration;

/**
 * Carries out the user's actions on a notification: each acts on the event bus and archives the
 * event in history with the resulting status. An unknown event id changes nothing.
 */
public class NotificationActionHandler {

    private final NotificationEventBus eventBus;
    private final NotificationHistory history;

    /**
     * @param filterEngine the center's filter engine; none of the actions consults it
     */
    public NotificationActionHandler(NotificationEventBus eventBus, NotificationHistory history,
                                     NotificationFilterEngine filterEngine) {
        this.eventBus = eventBus;
        this.history = history;
    }

    public boolean handleDismiss(String eventId) {
        // The lookup comes first, so an unknown id returns before either the bus or history is
        // touched.
        NotificationEventBus.NotificationEvent event = eventBus.findEvent(eventId);
        if (event == null) return false;
        eventBus.dismissEvent(eventId);
        history.archive(event, NotificationHistory.HistoryStatus.DISMISSED, "dismiss");
        return true;
    }

    public boolean handleSnooze(String eventId, Duration duration) {
        NotificationEventBus.NotificationEvent event = eventBus.findEvent(eventId);
        if (event == null) return false;
        eventBus.snoozeEvent(eventId, duration);
        history.archive(event, NotificationHistory.HistoryStatus.SNOOZED, "snooze");
        return true;
    }

    /** The event's details as text for the clipboard, or null for an unknown id. */
    public String handleCopyDetails(String eventId) {
        NotificationEventBus.NotificationEvent event = eventBus.findEvent(eventId);
        if (event == null) return null;
        // One labelled field per line, from "ID: ..." through "Payload: ...". Each value appears
        // in its string form, and a null field prints as "null".
        return "ID: " + event.id()
                + "\nTime: " + event.timestamp()
                + "\nModule: " + event.sourceModule()
                + "\nSeverity: " + event.severity()
                + "\nCategory: " + event.category()
                + "\nTitle: " + event.title()
                + "\nMessage: " + event.message()
                + "\nPayload: " + event.payload();
    }

    /** The log line for the event, or null for an unknown id. */
    public String handleViewLog(String eventId) {
        NotificationEventBus.NotificationEvent event = eventBus.findEvent(eventId);
        if (event == null) return null;
        // Produces a line shaped like "[time] SEVERITY module/category: title - message", with
        // every part in its string form.
        return String.format("[%s] %s %s/%s: %s - %s", event.timestamp(), event.severity(),
                event.sourceModule(), event.category(), event.title(), event.message());
    }

    public void handleRetry(String eventId) {
        acknowledge(eventId, "retry");
    }

    public void handleOpenModule(String eventId, String moduleId) {
        // The module id is folded into the label as "open_module:" followed by the id; the event
        // itself is only acknowledged.
        acknowledge(eventId, "open_module:" + moduleId);
    }

    /**
     * Shared by retry and open-module. An unknown id is ignored silently, because neither caller
     * returns a result.
     */
    private void acknowledge(String eventId, String userAction) {
        NotificationEventBus.NotificationEvent event = eventBus.findEvent(eventId);
        if (event == null) return;
        eventBus.acknowledgeEvent(eventId);
        history.archive(event, NotificationHistory.HistoryStatus.ACKNOWLEDGED, userAction);
    }
}
