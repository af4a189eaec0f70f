/*
 * Lists the kinds of media session; only PUBLISH is defined.
 */
package com.norvanix.media.session;

public enum MediaSessionType {
    PUBLISH
}
