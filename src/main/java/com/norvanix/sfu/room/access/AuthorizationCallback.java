package com.norvanix.sfu.room.access;

import com.norvanix.sfu.room.Room;

/**
 * Told whether a participant waiting for a room was let in.
 */
public interface AuthorizationCallback {
    void onAuthorization(boolean isAuthorizedToUseRoom, Room room);
}
