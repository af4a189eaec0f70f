package com.norvanix.rtcp;

/**
 * A piece of information read from an RTCP packet.
 */
public abstract class RtcpItem {
}
