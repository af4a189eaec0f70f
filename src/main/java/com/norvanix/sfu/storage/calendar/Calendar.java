package com.norvanix.sfu.storage.calendar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's meetings, by event id.
 */
public class Calendar {
    private final Map<String, MeetingEvent> events = new LinkedHashMap<>();

    /**
     * Adds the event, or replaces the one with the same id.
     */
    public synchronized void addEvent(MeetingEvent event) {
        events.put(event.getId(), event);
    }

    /**
     * @return the removed event, or null if there was none with that id
     */
    public synchronized MeetingEvent removeEvent(String id) {
        return events.remove(id);
    }

    public synchronized List<MeetingEvent> getEvents() {
        return new ArrayList<>(events.values());
    }

    public synchronized MeetingEvent getEvent(String id) {
        return events.get(id);
    }
}
