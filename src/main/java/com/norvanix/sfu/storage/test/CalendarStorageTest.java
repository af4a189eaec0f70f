/*
 * Stores a user with a one-event calendar in the shared ISFUStorage instance and reads it back by
 * email, expecting the calendar to still hold exactly that event.
 */
package com.norvanix.sfu.storage.test;

import com.norvanix.sfu.storage.ISFUStorage;
import com.norvanix.sfu.storage.UserStorage;
import com.norvanix.sfu.storage.calendar.Calendar;
import com.norvanix.sfu.storage.calendar.MeetingEvent;
import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;

import java.util.HashMap;

import org.junit.Assert;
import org.junit.Test;

public class CalendarStorageTest {

    private static final String EVENT_ID = "430fac7e-37d6-4403-a094-7bb26e39cccf";
    private static final String USER_EMAIL = "bob@users.example";

    @Test
    public void storeCalendarEvent() {
        // The event starts now and ends one hour later, 1 × 60 × 60 × 1000 = 3,600,000 ms on.
        MeetingEvent event = new MeetingEvent(EVENT_ID,"Meetig number one", "My first meeting",
                System.currentTimeMillis(), System.currentTimeMillis() + 1 * 60 * 60 * 1000,
                false, "1234", true, true, true,true);

        Calendar calendar = new Calendar();
        calendar.addEvent(event);
        UserStorage userStorage = new UserStorage(USER_EMAIL, calendar, new HashMap<String, UserSpecificChatInfo>());
        ISFUStorage.instance.add(userStorage);

        // The lookup uses the same email the UserStorage was built with, through the same shared
        // instance it was added to.
        UserStorage storage = ISFUStorage.instance.get(USER_EMAIL);
        Assert.assertNotNull(storage);
        Assert.assertEquals(1, storage.getCalendar().getEvents().size());
        Assert.assertNotNull(storage.getCalendar().getEvent(EVENT_ID));
    }
}
