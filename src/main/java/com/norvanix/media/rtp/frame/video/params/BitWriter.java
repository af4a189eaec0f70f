/*
 * Packs bits most significant first into RBSP bytes; nal() adds the stop bit, zero padding and
 * emulation prevention and puts the constructor's header byte in front. Each coder method returns
 * its value so one syntax description can drive this and BitReader alike.
 */
package com.norvanix.media.rtp.frame.video.params;

import java.io.ByteArrayOutputStream;

/**
 * Writes a NAL unit bit by bit, the counterpart of {@link BitReader}.
 */
final class BitWriter implements BitCoder {

    private final ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
    private final int header;
    /**
     * The bits of the byte being filled; bits counts them, from 0 to 7, until the byte is flushed.
     */
    private int current;
    private int bits;

    BitWriter(int header) {
        this.header = header;
    }

    void bit(int bit) {
        current = (current << 1) | (bit & 1);
        if (++bits == 8) {
            rbsp.write(current);
            current = 0;
            bits = 0;
        }
    }

    @Override
    public int u(int width, int value) {
        for (int i = width - 1; i >= 0; i--) {
            bit(value >>> i);
        }
        return value;
    }

    @Override
    public int ue(int value) {
        // Writes value + 1 in binary after one fewer zeros than its bit count; e.g. 3 gives code
        // 100 and 00100. The long keeps 0xFFFFFFFF + 1 from overflowing.
        long code = (value & 0xFFFFFFFFL) + 1;
        int width = 64 - Long.numberOfLeadingZeros(code);
        u(width - 1, 0);
        for (int i = width - 1; i >= 0; i--) {
            bit((int) (code >>> i));
        }
        return value;
    }

    @Override
    public int se(int value) {
        // Maps 0, 1, -1, 2 to codes 0, 1, 2, 3.
        ue(value <= 0 ? -2 * value : 2 * value - 1);
        return value;
    }

    void bits(boolean[] values) {
        for (boolean value : values) {
            bit(value ? 1 : 0);
        }
    }

    /**
     * The NAL unit: header byte, then the RBSP closed by its stop bit and with emulation
     * prevention bytes inserted.
     */
    byte[] nal() {
        bit(1);
        while (bits != 0) {
            bit(0);
        }
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(header);
        int zeros = 0;
        for (byte b : rbsp.toByteArray()) {
            // After two zero bytes, any byte from 00 to 03 gets a 03 before it, and the zero count
            // restarts.
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            nal.write(b);
        }
        return nal.toByteArray();
    }
}
