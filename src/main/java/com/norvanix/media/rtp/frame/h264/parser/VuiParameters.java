package com.norvanix.media.rtp.frame.h264.parser;

/**
 * The video usability information of an SPS (ITU-T H.264 E.1.1), flags as 0 or 1. The bitstream
 * restriction is coded when its flag is set or a reorder or buffering value is; its other fields
 * start at the values the standard infers when it is absent.
 */
public class VuiParameters {
    public int aspectRatioInfoPresentFlag;
    public int aspectRatioIdc;
    public int sarWidth;
    public int sarHeight;
    public int overscanInfoPresentFlag;
    public int overscanAppropriateFlag;
    public int videoSignalTypePresentFlag;
    public int videoFormat;
    public int videoFullRangeFlag;
    public int colourDescriptionPresentFlag;
    public int colourPrimaries;
    public int transferCharacteristics;
    public int matrixCoefficients;
    public int chromaLocInfoPresentFlag;
    public int chromaSampleLocTypeTopField;
    public int chromaSampleLocTypeBottomField;
    public int timingInfoPresentFlag;
    public int numUnitsInTick;
    public int timeScale;
    public int fixedFrameRateFlag;
    /**
     * The NAL and VCL HRD parameters as coded (E.1.2), null when absent.
     */
    public int[] nalHrd;
    public int[] vclHrd;
    public int lowDelayHrdFlag;
    public int picStructPresentFlag;
    public int bitstreamRestrictionFlag;
    public int motionVectorsOverPicBoundariesFlag = 1;
    public int maxBytesPerPicDenom = 2;
    public int maxBitsPerMbDenom = 1;
    public int log2MaxMvLengthHorizontal = 16;
    public int log2MaxMvLengthVertical = 16;
    public int numReorderFrames;
    public int maxDecFrameBuffering;
}
