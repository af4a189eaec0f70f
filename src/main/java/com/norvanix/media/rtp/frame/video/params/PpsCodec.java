package com.norvanix.media.rtp.frame.video.params;

/**
 * Parses and writes PPS NAL units (header byte included); what follows the ids is kept as coded.
 */
public class PpsCodec {

    public static PicParamSet parse(byte[] nal) {
        BitReader reader = new BitReader(nal);
        PicParamSet set = new PicParamSet();
        set.nalHeader = nal[0] & 0xFF;
        set.ppsId = reader.ue(0);
        set.spsId = reader.ue(0);
        set.rest = reader.rest();
        return set;
    }

    public static byte[] encode(PicParamSet set) {
        BitWriter writer = new BitWriter(set.nalHeader);
        writer.ue(set.ppsId);
        writer.ue(set.spsId);
        writer.bits(set.rest);
        return writer.nal();
    }
}
