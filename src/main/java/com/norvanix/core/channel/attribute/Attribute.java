package com.norvanix.core.channel.attribute;

import com.norvanix.rtp.header.extension.AttributeType;

/**
 * What a packet's header extension carries.
 */
public interface Attribute {

    AttributeType getType();
}
