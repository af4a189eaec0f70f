package com.norvanix.sfu.storage;

import com.norvanix.sfu.storage.calendar.Calendar;
import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.contacts.Contact;

import java.util.HashMap;
import java.util.Map;

/**
 * What the storage keeps for one user: the calendar, the user's own data on each chat it is a
 * member of, and the contacts.
 */
public class UserStorage {
    private final String userId;
    private final Calendar calendar;
    private final Map<String, UserSpecificChatInfo> chats;
    private final Map<String, Contact> contacts = new HashMap<>();

    public UserStorage(String userId, Calendar calendar, Map<String, UserSpecificChatInfo> chats) {
        this.userId = userId;
        this.calendar = calendar;
        this.chats = chats;
    }

    public String getUserId() {
        return userId;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * @return the user's data by chat id
     */
    public Map<String, UserSpecificChatInfo> getChats() {
        return chats;
    }

    /**
     * @return the contacts by user id
     */
    public Map<String, Contact> getContacts() {
        return contacts;
    }
}
