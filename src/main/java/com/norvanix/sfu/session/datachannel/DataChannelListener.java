/*
 * Gets each message a client sends over its data channel.
 */
package com.norvanix.sfu.session.datachannel;

import com.norvanix.sfu.room.event.data.DataChannelMessage;

public interface DataChannelListener {
    void onMessage(DataChannelMessage message);
}
