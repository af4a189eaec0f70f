/*
 * Event carrying the user's calendar as one object; it is built with the type only and no room
 * name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.calendar.Calendar;

/**
 * The user's calendar.
 */
public class SFUUserCalendarEvent extends AbstractRoomEvent {
    private final Calendar calendar;

    public SFUUserCalendarEvent(Calendar calendar) {
        super(RoomEventType.SFU_USER_CALENDAR);
        this.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
