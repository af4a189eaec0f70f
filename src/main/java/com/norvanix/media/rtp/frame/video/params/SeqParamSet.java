package com.norvanix.media.rtp.frame.video.params;

import com.norvanix.media.rtp.frame.h264.parser.VuiParameters;

/**
 * The fields of an H.264 sequence parameter set (ITU-T H.264 7.3.2.1.1), flags as 0 or 1.
 */
public class SeqParamSet {
    public int nalHeader = 0x67;
    public int profileIdc;
    public int constraintFlags;
    public int levelIdc;
    public int seqParamSetId;
    public int chromaFormatIdc = 1;
    public int separateColourPlaneFlag;
    public int bitDepthLumaMinus8;
    public int bitDepthChromaMinus8;
    public int qpprimeYZeroTransformBypassFlag;
    public int seqScalingMatrixPresentFlag;
    /**
     * The delta_scale values of each scaling list as coded, null for a list not present.
     */
    public int[][] scalingLists;
    public int log2MaxFrameNumMinus4;
    public int picOrderCntType;
    public int log2MaxPicOrderCntLsbMinus4;
    public int deltaPicOrderAlwaysZeroFlag;
    public int offsetForNonRefPic;
    public int offsetForTopToBottomField;
    public int[] offsetForRefFrame;
    public int maxNumRefFrames;
    public int gapsInFrameNumValueAllowedFlag;
    public int picWidthInMbsMinus1;
    public int picHeightInMapUnitsMinus1;
    public int frameMbsOnlyFlag;
    public int mbAdaptiveFrameFieldFlag;
    public int direct8x8InferenceFlag;
    public int frameCroppingFlag;
    public int frameCropLeftOffset;
    public int frameCropRightOffset;
    public int frameCropTopOffset;
    public int frameCropBottomOffset;
    public int vuiFlag;
    public VuiParameters vui;
}
