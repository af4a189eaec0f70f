package com.norvanix.sfu.room.event;

import com.norvanix.sfu.handler.data.SdpInfo;

/**
 * Remote sdp event
 */
public class RemoteSdpEvent extends AbstractRoomEvent {
    /**
     * Stays as given; the constructor does not check it for null.
     */
    private SdpInfo info;

    /**
     * Constructor
     *
     * @param roomName  room name
     * @param info      sdp data
     * @param messageId messageId property
     */
    public RemoteSdpEvent(String roomName, SdpInfo info, String messageId) {
        super(RoomEventType.REMOTE_SDP, roomName, messageId);
        this.info = info;
    }

    /**
     * Constructor
     *
     * @param roomName room name
     * @param info     sdp data
     */
    public RemoteSdpEvent(String roomName, SdpInfo info) {
        // Used when the event does not answer a client request, so no message id is set.
        this(roomName, info, null);
    }


    public SdpInfo getInfo() {
        return info;
    }

    public void setInfo(SdpInfo info) {
        this.info = info;
    }
}
