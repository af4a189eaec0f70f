package com.norvanix.sfu.session.datachannel;

import com.norvanix.sfu.session.EventChannel;

/**
 * A participant's data channel: it carries room events to the client and hands the client's
 * messages to its listener.
 */
public interface DataChannel extends EventChannel {
    void setListener(DataChannelListener listener);
}
