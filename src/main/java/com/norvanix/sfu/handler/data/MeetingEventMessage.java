package com.norvanix.sfu.handler.data;

import com.norvanix.sfu.storage.calendar.MeetingEvent;

/**
 * A request to add or remove a calendar event.
 */
public class MeetingEventMessage extends EmptyMessage {
    private MeetingEvent event;

    public MeetingEvent getEvent() {
        return event;
    }

    public void setEvent(MeetingEvent event) {
        this.event = event;
    }
}
