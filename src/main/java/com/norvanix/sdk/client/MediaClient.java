package com.norvanix.sdk.client;

/**
 * A client of the media layer: the side that owns a stream's frames and sessions.
 */
public interface MediaClient {
}
