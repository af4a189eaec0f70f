package com.norvanix.media.rtp.frame.video.params;

/**
 * One side of a bitstream: a reader returns the field it reads, a writer writes the given value
 * and returns it. So one description of a syntax both parses and encodes it.
 */
interface BitCoder {

    int u(int bits, int value);

    int ue(int value);

    int se(int value);
}
