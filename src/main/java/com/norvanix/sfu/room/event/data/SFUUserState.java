/*
 * The presence of a user as clients see it: online or offline.
 */
package com.norvanix.sfu.room.event.data;

public enum SFUUserState {
    ONLINE,
    OFFLINE
}
