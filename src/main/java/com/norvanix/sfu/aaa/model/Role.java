/*
 * The roles a room participant can hold, which RoleInfo requests assign.
 */
package com.norvanix.sfu.aaa.model;

public enum Role {
    OWNER,
    ADMIN,
    PARTICIPANT
}
