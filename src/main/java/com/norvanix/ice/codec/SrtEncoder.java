package com.norvanix.ice.codec;

import org.ice4j.stack.StunStack;

/**
 * The ICE socket encoder over SRT, where each message is written as one SRT message.
 */
public class SrtEncoder extends MuxEncoder {

    public SrtEncoder(StunStack stunStack) {
        super(stunStack);
    }
}
