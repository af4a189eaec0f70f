/*
 * Round-trips an SPS and a PPS through SpsCodec and PpsCodec: parsing and then encoding must give
 * the original bytes. The SPS must describe 640x480, and a PPS whose spsId is changed must parse
 * back with the new id and the same remaining bytes.
 */
package com.norvanix.media.rtp.frame.video.params;

import org.junit.Assert;
import org.junit.Test;

public class ParamSetCodecTest {

    /**
     * SPS and PPS of a 640x480 High profile stream, as FFmpeg's libopenh264 encoder writes them.
     */
    private static final byte[] SPS = bytes("67640c1eac18d01407b403c2211a80");
    private static final byte[] PPS = bytes("68ee3c80");

    @Test
    public void parseThenEncodeGivesTheSameBytes() {
        SeqParamSet sps = SpsCodec.parse(SPS);
        // Sizes are stored in macroblocks minus one: 39 + 1 = 40 macroblocks of 16 give 640, and
        // 29 + 1 = 30 give 480.
        Assert.assertEquals(640, (sps.picWidthInMbsMinus1 + 1) * 16);
        Assert.assertEquals(480, (sps.picHeightInMapUnitsMinus1 + 1) * 16);
        Assert.assertArrayEquals(SPS, SpsCodec.encode(sps));

        PicParamSet pps = PpsCodec.parse(PPS);
        Assert.assertArrayEquals(PPS, PpsCodec.encode(pps));
        // Changing spsId forces re-encoding; rest must pass through untouched.
        pps.spsId = 1;
        PicParamSet renumbered = PpsCodec.parse(PpsCodec.encode(pps));
        Assert.assertEquals(1, renumbered.spsId);
        Assert.assertArrayEquals(pps.rest, renumbered.rest);
    }

    /**
     * Two hex digits make one byte, so an odd-length string loses its last digit. Values above
     * 0x7f become negative bytes after the cast.
     */
    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
