package com.norvanix.ice.codec;

/**
 * The ICE socket demultiplexer over SRT, where reads are decoded one by one.
 */
public class SrtDecoder extends MuxDecoder {
}
