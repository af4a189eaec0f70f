package com.norvanix.media.rtp.frame.video.params;

import java.util.Arrays;

/**
 * Reads the RBSP of a NAL unit bit by bit: fixed-width and exp-Golomb fields.
 */
public final class BitReader implements BitCoder {

    private final byte[] rbsp;
    private int position;

    /**
     * The reader of a NAL unit's payload: its header byte skipped, emulation prevention bytes
     * removed.
     */
    public BitReader(byte[] nal) {
        byte[] data = new byte[nal.length];
        int length = 0;
        int zeros = 0;
        for (int i = 1; i < nal.length; i++) {
            if (zeros >= 2 && nal[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = nal[i] == 0 ? zeros + 1 : 0;
            data[length++] = nal[i];
        }
        rbsp = Arrays.copyOf(data, length);
    }

    int bit() {
        int bit = (rbsp[position >> 3] >> (7 - (position & 7))) & 1;
        position++;
        return bit;
    }

    @Override
    public int u(int bits, int ignored) {
        int value = 0;
        for (int i = 0; i < bits; i++) {
            value = (value << 1) | bit();
        }
        return value;
    }

    @Override
    public int ue(int ignored) {
        int zeros = 0;
        while (bit() == 0) {
            zeros++;
        }
        return (int) ((1L << zeros) - 1 + (u(zeros, 0) & 0xFFFFFFFFL));
    }

    @Override
    public int se(int ignored) {
        int code = ue(0);
        return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
    }

    /**
     * The bits left before the rbsp stop bit (the last 1 bit).
     */
    boolean[] rest() {
        int end = rbsp.length * 8 - 1;
        while (end >= position && ((rbsp[end >> 3] >> (7 - (end & 7))) & 1) == 0) {
            end--;
        }
        boolean[] rest = new boolean[Math.max(0, end - position)];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = bit() == 1;
        }
        return rest;
    }
}
