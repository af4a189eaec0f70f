/*
 * Mutable holder for one scheduled meeting, with a getter and setter for every field. The
 * no-argument constructor leaves strings null, times 0 and flags false, so an event can be filled
 * in field by field through the setters. Calendar keys events by their id, and the storage gives
 * an event a random id when that id is null or empty.
 */
package com.norvanix.sfu.storage.calendar;

/**
 * A scheduled meeting: its time, its room settings and whether it takes place in the owner's
 * personal meeting room (pmi).
 */
public class MeetingEvent {
    private String id;
    private String title;
    private String description;
    /**
     * start and end are plain longs; nothing in this class checks their unit or that end comes
     * after start.
     */
    private long start;
    private long end;
    private boolean usePmi;
    /**
     * Stored as given; nothing in this class relates it to usePmi.
     */
    private String pin;
    private boolean waitingRoom;
    private boolean hostVideo;
    private boolean participantsVideo;
    private boolean muteOnEntry;

    /**
     * Leaves every field at its default, so the values can be set one at a time.
     */
    public MeetingEvent() {
    }

    public MeetingEvent(String id, String title, String description, long start, long end, boolean usePmi, String pin,
                        boolean waitingRoom, boolean hostVideo, boolean participantsVideo, boolean muteOnEntry) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.start = start;
        this.end = end;
        this.usePmi = usePmi;
        this.pin = pin;
        this.waitingRoom = waitingRoom;
        this.hostVideo = hostVideo;
        this.participantsVideo = participantsVideo;
        this.muteOnEntry = muteOnEntry;
    }

    public String getId() {
        return id;
    }

    /**
     * Calendar keys the event by this id when it is added, so changing it afterwards leaves the
     * event stored under its old key.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isUsePmi() {
        return usePmi;
    }

    public void setUsePmi(boolean usePmi) {
        this.usePmi = usePmi;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isWaitingRoom() {
        return waitingRoom;
    }

    public void setWaitingRoom(boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }

    public boolean isHostVideo() {
        return hostVideo;
    }

    public void setHostVideo(boolean hostVideo) {
        this.hostVideo = hostVideo;
    }

    public boolean isParticipantsVideo() {
        return participantsVideo;
    }

    public void setParticipantsVideo(boolean participantsVideo) {
        this.participantsVideo = participantsVideo;
    }

    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }

    public void setMuteOnEntry(boolean muteOnEntry) {
        this.muteOnEntry = muteOnEntry;
    }
}
