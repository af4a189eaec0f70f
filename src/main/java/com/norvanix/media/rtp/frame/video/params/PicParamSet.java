package com.norvanix.media.rtp.frame.video.params;

/**
 * An H.264 picture parameter set: its ids, and the rest of its RBSP as coded.
 */
public class PicParamSet {
    public int nalHeader = 0x68;
    public int ppsId;
    public int spsId;
    /**
     * The bits after the ids, up to the rbsp stop bit.
     */
    public boolean[] rest = new boolean[0];
}
