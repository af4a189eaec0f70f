package com.norvanix.server.rtmfp.client;

import com.norvanix.server.client.IClient;

/**
 * A client connected over RTMFP, known by its RTMFP session.
 */
public interface RtmfpClient extends IClient {

    int getSessionId();
}
