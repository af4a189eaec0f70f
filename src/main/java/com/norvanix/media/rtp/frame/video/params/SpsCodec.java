/*
 * Describes the SPS syntax once, in code, vui, hrd and scalingList, each over a BitCoder: with a
 * BitReader each line reads a field into the set, with a BitWriter the same line writes the set's
 * value, so every condition branches alike both ways. parse keeps the header byte and reads the
 * RBSP after it; encode starts a writer with the set's header byte and closes the unit with nal().
 * On writing, optional parts are coded when their array or object is non-null.
 */
package com.norvanix.media.rtp.frame.video.params;

import com.norvanix.media.rtp.frame.h264.parser.VuiParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses and writes SPS NAL units (header byte included): every field of the SPS and its VUI, so
 * that a parsed SPS encodes to the same bytes.
 */
public class SpsCodec {

    public static SeqParamSet parse(byte[] nal) {
        return parse(nal, new SeqParamSet());
    }

    /**
     * Parses into the given set.
     */
    public static <T extends SeqParamSet> T parse(byte[] nal, T set) {
        // The header byte is kept so that encode writes back the same nal_ref_idc and type.
        set.nalHeader = nal[0] & 0xFF;
        code(new BitReader(nal), set);
        return set;
    }

    public static byte[] encode(SeqParamSet set) {
        BitWriter writer = new BitWriter(set.nalHeader);
        code(writer, set);
        return writer.nal();
    }

    /**
     * Each field takes the call's result: on reading the parsed value, on writing the value just
     * written, which leaves the set unchanged.
     */
    private static void code(BitCoder c, SeqParamSet s) {
        s.profileIdc = c.u(8, s.profileIdc);
        s.constraintFlags = c.u(8, s.constraintFlags);
        s.levelIdc = c.u(8, s.levelIdc);
        s.seqParamSetId = c.ue(s.seqParamSetId);
        // Only these profiles code chroma format, bit depths and scaling matrices; for others the
        // fields keep their defaults, such as chroma format 1.
        switch (s.profileIdc) {
            case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139:
            case 134: case 135:
                s.chromaFormatIdc = c.ue(s.chromaFormatIdc);
                if (s.chromaFormatIdc == 3) {
                    s.separateColourPlaneFlag = c.u(1, s.separateColourPlaneFlag);
                }
                s.bitDepthLumaMinus8 = c.ue(s.bitDepthLumaMinus8);
                s.bitDepthChromaMinus8 = c.ue(s.bitDepthChromaMinus8);
                s.qpprimeYZeroTransformBypassFlag = c.u(1, s.qpprimeYZeroTransformBypassFlag);
                s.seqScalingMatrixPresentFlag = c.u(1, s.seqScalingMatrixPresentFlag);
                if (s.seqScalingMatrixPresentFlag == 1) {
                    // Eight lists, or twelve for chroma format 3; the first six hold 16 entries
                    // (4x4), the rest 64 (8x8).
                    int count = s.chromaFormatIdc != 3 ? 8 : 12;
                    int[][] lists = s.scalingLists != null ? s.scalingLists : new int[count][];
                    for (int i = 0; i < count; i++) {
                        // On writing the presence bit is 1 when the list is non-null; on reading
                        // an absent list stays null.
                        if (c.u(1, lists[i] != null ? 1 : 0) == 1) {
                            lists[i] = scalingList(c, lists[i], i < 6 ? 16 : 64);
                        }
                    }
                    s.scalingLists = lists;
                }
                break;
            default:
        }
        s.log2MaxFrameNumMinus4 = c.ue(s.log2MaxFrameNumMinus4);
        s.picOrderCntType = c.ue(s.picOrderCntType);
        // Type 2 codes no further fields here.
        if (s.picOrderCntType == 0) {
            s.log2MaxPicOrderCntLsbMinus4 = c.ue(s.log2MaxPicOrderCntLsbMinus4);
        } else if (s.picOrderCntType == 1) {
            s.deltaPicOrderAlwaysZeroFlag = c.u(1, s.deltaPicOrderAlwaysZeroFlag);
            s.offsetForNonRefPic = c.se(s.offsetForNonRefPic);
            s.offsetForTopToBottomField = c.se(s.offsetForTopToBottomField);
            // The offset count comes first; on writing it is the array's length.
            int[] offsets = new int[c.ue(s.offsetForRefFrame == null ? 0 : s.offsetForRefFrame.length)];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = c.se(s.offsetForRefFrame == null ? 0 : s.offsetForRefFrame[i]);
            }
            s.offsetForRefFrame = offsets;
        }
        s.maxNumRefFrames = c.ue(s.maxNumRefFrames);
        s.gapsInFrameNumValueAllowedFlag = c.u(1, s.gapsInFrameNumValueAllowedFlag);
        s.picWidthInMbsMinus1 = c.ue(s.picWidthInMbsMinus1);
        s.picHeightInMapUnitsMinus1 = c.ue(s.picHeightInMapUnitsMinus1);
        s.frameMbsOnlyFlag = c.u(1, s.frameMbsOnlyFlag);
        // The adaptive frame/field flag is coded only when field pictures are allowed.
        if (s.frameMbsOnlyFlag == 0) {
            s.mbAdaptiveFrameFieldFlag = c.u(1, s.mbAdaptiveFrameFieldFlag);
        }
        s.direct8x8InferenceFlag = c.u(1, s.direct8x8InferenceFlag);
        s.frameCroppingFlag = c.u(1, s.frameCroppingFlag);
        if (s.frameCroppingFlag == 1) {
            s.frameCropLeftOffset = c.ue(s.frameCropLeftOffset);
            s.frameCropRightOffset = c.ue(s.frameCropRightOffset);
            s.frameCropTopOffset = c.ue(s.frameCropTopOffset);
            s.frameCropBottomOffset = c.ue(s.frameCropBottomOffset);
        }
        s.vuiFlag = c.u(1, s.vuiFlag);
        if (s.vuiFlag == 1) {
            // A reader creates the VUI here; a writer reuses the existing one, or writes the
            // defaults of a new one when vuiFlag is 1 without it.
            if (s.vui == null) {
                s.vui = new VuiParameters();
            }
            vui(c, s.vui);
        }
    }

    private static void vui(BitCoder c, VuiParameters v) {
        v.aspectRatioInfoPresentFlag = c.u(1, v.aspectRatioInfoPresentFlag);
        if (v.aspectRatioInfoPresentFlag == 1) {
            v.aspectRatioIdc = c.u(8, v.aspectRatioIdc);
            if (v.aspectRatioIdc == 255) {
                v.sarWidth = c.u(16, v.sarWidth);
                v.sarHeight = c.u(16, v.sarHeight);
            }
        }
        v.overscanInfoPresentFlag = c.u(1, v.overscanInfoPresentFlag);
        if (v.overscanInfoPresentFlag == 1) {
            v.overscanAppropriateFlag = c.u(1, v.overscanAppropriateFlag);
        }
        v.videoSignalTypePresentFlag = c.u(1, v.videoSignalTypePresentFlag);
        if (v.videoSignalTypePresentFlag == 1) {
            v.videoFormat = c.u(3, v.videoFormat);
            v.videoFullRangeFlag = c.u(1, v.videoFullRangeFlag);
            v.colourDescriptionPresentFlag = c.u(1, v.colourDescriptionPresentFlag);
            if (v.colourDescriptionPresentFlag == 1) {
                v.colourPrimaries = c.u(8, v.colourPrimaries);
                v.transferCharacteristics = c.u(8, v.transferCharacteristics);
                v.matrixCoefficients = c.u(8, v.matrixCoefficients);
            }
        }
        v.chromaLocInfoPresentFlag = c.u(1, v.chromaLocInfoPresentFlag);
        if (v.chromaLocInfoPresentFlag == 1) {
            v.chromaSampleLocTypeTopField = c.ue(v.chromaSampleLocTypeTopField);
            v.chromaSampleLocTypeBottomField = c.ue(v.chromaSampleLocTypeBottomField);
        }
        v.timingInfoPresentFlag = c.u(1, v.timingInfoPresentFlag);
        if (v.timingInfoPresentFlag == 1) {
            v.numUnitsInTick = c.u(32, v.numUnitsInTick);
            v.timeScale = c.u(32, v.timeScale);
            v.fixedFrameRateFlag = c.u(1, v.fixedFrameRateFlag);
        }
        // On writing each HRD block is coded when its array is non-null; on reading the array
        // becomes the parsed values or null.
        v.nalHrd = c.u(1, v.nalHrd != null ? 1 : 0) == 1 ? hrd(c, v.nalHrd) : null;
        v.vclHrd = c.u(1, v.vclHrd != null ? 1 : 0) == 1 ? hrd(c, v.vclHrd) : null;
        // The low-delay flag is coded only when either HRD block is.
        if (v.nalHrd != null || v.vclHrd != null) {
            v.lowDelayHrdFlag = c.u(1, v.lowDelayHrdFlag);
        }
        v.picStructPresentFlag = c.u(1, v.picStructPresentFlag);
        // On writing the restriction is forced on when reorder frames or buffering are non-zero,
        // so those values survive; a reader ignores this and takes the coded bit.
        int restriction = v.bitstreamRestrictionFlag == 1 || v.numReorderFrames != 0 || v.maxDecFrameBuffering != 0 ? 1 : 0;
        v.bitstreamRestrictionFlag = c.u(1, restriction);
        if (v.bitstreamRestrictionFlag == 1) {
            v.motionVectorsOverPicBoundariesFlag = c.u(1, v.motionVectorsOverPicBoundariesFlag);
            v.maxBytesPerPicDenom = c.ue(v.maxBytesPerPicDenom);
            v.maxBitsPerMbDenom = c.ue(v.maxBitsPerMbDenom);
            v.log2MaxMvLengthHorizontal = c.ue(v.log2MaxMvLengthHorizontal);
            v.log2MaxMvLengthVertical = c.ue(v.log2MaxMvLengthVertical);
            v.numReorderFrames = c.ue(v.numReorderFrames);
            v.maxDecFrameBuffering = c.ue(v.maxDecFrameBuffering);
        }
    }

    /**
     * hrd_parameters (E.1.2) in coding order: cpb_cnt_minus1, the two scales, three values for
     * each CPB, then the four delay and offset lengths.
     */
    private static int[] hrd(BitCoder c, int[] coded) {
        // Layout for cpbCount 1: index 0 holds cpb_cnt_minus1, 1 and 2 the 4-bit scales, 3 and 4
        // ue values, 5 a 1-bit flag, 6 to 9 the 5-bit lengths: 10 entries.
        int cpbCount = c.ue(coded == null ? 0 : coded[0]) + 1;
        int[] hrd = new int[3 + 3 * cpbCount + 4];
        hrd[0] = cpbCount - 1;
        for (int i = 1; i < hrd.length; i++) {
            int value = coded == null ? 0 : coded[i];
            boolean cpbValue = i >= 3 && i < 3 + 3 * cpbCount;
            if (!cpbValue) {
                hrd[i] = c.u(i < 3 ? 4 : 5, value);
            } else {
                // Within each group of three, the third value is the 1-bit flag and the first two
                // are ue.
                hrd[i] = (i - 3) % 3 == 2 ? c.u(1, value) : c.ue(value);
            }
        }
        return hrd;
    }

    /**
     * The delta_scale values of one scaling list (7.3.2.1.1.1); coding stops where the next scale
     * becomes 0.
     */
    private static int[] scalingList(BitCoder c, int[] coded, int size) {
        List<Integer> deltas = new ArrayList<>();
        int last = 8;
        int next = 8;
        // E.g. a first delta of -8 gives (8 - 8 + 256) % 256 = 0, so only one delta is coded; a
        // delta of 2 gives 10 and coding continues. Adding 256 keeps the modulo non-negative.
        for (int j = 0; j < size && next != 0; j++) {
            int delta = c.se(coded == null ? 0 : coded[j]);
            deltas.add(delta);
            next = (last + delta + 256) % 256;
            last = next == 0 ? last : next;
        }
        // The result holds only the coded deltas, so it may be shorter than size; writing it back
        // stops at the same entry, where next again reaches 0.
        return deltas.stream().mapToInt(Integer::intValue).toArray();
    }
}
