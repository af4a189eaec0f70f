package com.norvanix.media.rtp.normalizer;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.common.FrameType;
import com.norvanix.media.rtp.frame.h264.model.H264Frame;
import com.norvanix.media.rtp.frame.h264.model.NalUnit;
import com.norvanix.media.rtp.frame.h264.model.SliceType;
import com.norvanix.media.rtp.frame.h264.parser.NalUtils;
import com.norvanix.media.rtp.frame.h264.parser.SeqParamSet;
import com.norvanix.media.rtp.frame.h264.parser.SpsCodec;
import com.norvanix.media.rtp.frame.h264.parser.VuiParameters;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtils;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Rewrites H264 frames so key frames carry SPS and PPS, the SPS declares reorder buffering, and
 * only allowed NAL unit types pass.
 */
public class H264BitstreamNormalizer extends BitstreamNormalizer {
    private Set<Integer> nalTypes = new TreeSet<Integer>();
    private final int maxDecFrameBuffering;
    private String allowedNalTypes;

    public H264BitstreamNormalizer(MediaClient client) {
        super(client);
        // A negative value turns off SPS rewriting in normalizeSps, which then returns every SPS
        // unchanged.
        maxDecFrameBuffering = Settings.H264_SPS_MAX_DEC_FRAME_BUFFERING.getValue();
        allowedNalTypes = Settings.H264_ALLOWED_NAL_TYPES.getValue();
        parseNalTypes();
    }

    @Override
    public void feed(MediaFrame frame) {
        if (frame == null) {
            return;
        }
        if (frame.getSize() <= 0) {
            return;
        }
        if (!(frame instanceof H264Frame)) {
            return;
        }
        H264Frame h264Frame = (H264Frame) frame;
        List<NalUnit> nalUnits = h264Frame.getNalUnits();
        if (nalUnits.size() == 1 && NalUtils.readNalHeader(nalUnits.get(0).getBuffer(), 0) == 0) {
            if (log.isDebugEnabled()) log.debug("Detected single nal unit with 0 type, possible Honeywell MAXPRO bug, parse nal unit as annexB");
            nalUnits = NalUtils.splitAnnexB(nalUnits.get(0).getBuffer().array());
        }
        boolean isKeyFrame = FrameType.videoFrameKey.equals(h264Frame.getFrameType());
        H264Frame output = new H264Frame(client);
        if (isKeyFrame) {
            if (!containsSlice(h264Frame.getNalUnits())) {
                if (!hasAnnexBStartCode(h264Frame.getNalUnits())) {
                    if (log.isDebugEnabled()) log.debug("Frame with config but without slice, ignore");
                    if (paramSets == null) {
                        paramSets = new byte[2][];
                    }
                    for (NalUnit nal : h264Frame.getNalUnits()) {
                        // 7 is SPS, 8 is PPS
                        if (nal.getType() == 7 || nal.getType() == 8) {
                            // The bytes are copied out and the reader index is reset, so the same
                            // buffer can still be read later.
                            byte[] config = new byte[nal.getBuffer().readableBytes()];
                            nal.getBuffer().readBytes(config);
                            nal.getBuffer().resetReaderIndex();
                            switch (nal.getType()) {
                                case 7:
                                    paramSets[0] = config;
                                    break;
                                case 8:
                                    paramSets[1] = config;
                                    break;
                            }
                        }
                    }
                    // A key frame holding only config produces no output; the stored SPS and PPS
                    // are injected into a later key frame that lacks them.
                    return;
                } else {
                    //restore missed SPS and PPS
                    H264Frame reconstructed = new H264Frame(client);
                    //look for missed configs in single nal chunk
                    for (NalUnit nal : h264Frame.getNalUnits()) {
                        int pos = NalUtils.findStartCode(nal.getBuffer(), 0);
                        if (pos == -1) {
                            //no start codes at all, add as is
                            reconstructed.addNalUnit(nal);
                        } else if (pos == 0) {
                            //start code at the beginning, split as annex b
                            reconstructed.addNalUnits(NalUtils.splitAnnexB(nal.getBuffer().array()));
                        } else {
                            //nal unit may contain both other nal units and start code
                            //in this case the part before the start code is kept as one unit and the rest is split as annex b
                            byte[] first = new byte[pos];
                            nal.getBuffer().getBytes(0, first);
                            byte[] second = new byte[nal.getBuffer().readableBytes() - pos];
                            nal.getBuffer().getBytes(pos, second);
                            reconstructed.addNalUnit(new NalUnit(ChannelBuffers.wrappedBuffer(first)));
                            reconstructed.addNalUnits(NalUtils.splitAnnexB(second));
                        }
                    }
                    h264Frame = reconstructed;
                    nalUnits = h264Frame.getNalUnits();
                }
            }
            // Config goes into the output before any NAL unit is copied, so SPS and PPS lead the
            // key frame.
            injectConfig(output, h264Frame);
        }
        if (isKeyFrame && !allKeyRelated(nalUnits)) {
            //there is some non-key related nals together with key related
            int i = 0;
            // Finds the leading run of key related units, e.g. types 7, 8, 5, 1 give i = 3: the
            // first frame gets 7, 8, 5 and the second gets 1.
            while (i < nalUnits.size() && isKeyRelated(nalUnits.get(i))) {
                i++;
            }
            copyAllowedNals(nalUnits, 0, i, output);
            if (output.getNalUnits() != null) {
                // The leading part is only emitted if it holds a slice; config alone is dropped
                // here.
                if (containsSlice(output.getNalUnits())) {
                    normalizeFrame(output, h264Frame);
                    outputQueue.add(output);
                }
                output = new H264Frame(client);
                copyAllowedNals(nalUnits, i, nalUnits.size(), output);
                if (output.getNalUnits() != null) {
                    normalizeFrame(output, h264Frame);
                    outputQueue.add(output);
                }
            }
        } else {
            //all nals together
            copyAllowedNals(nalUnits, 0, nalUnits.size(), output);
            if (output.getNalUnits() != null) {
                normalizeFrame(output, h264Frame);
                outputQueue.add(output);
            }
        }
    }

    @Override
    public boolean accepts(MediaFrame frame) {
        return frame instanceof H264Frame;
    }

    /**
     * Add stored SPS and PPS to h264 frame or normalize SPS to be compatible with decoder
     *
     * @param output output media frame
     * @param input  original media frame
     */
    private void injectConfig(H264Frame output, H264Frame input) {
        if (paramSets != null) {
            // With a slice header the SPS already in the stream is rewritten in place; otherwise
            // the stored sets are added.
            if (input.getSliceHeader() != null) {
                //probably there is SPS in h264 stream, use it to normalize
                for (NalUnit nal : input.getNalUnits()) {
                    // 7 is SPS
                    if (nal.getType() == 7) {
                        try {
                            byte[] sps = new byte[nal.getBuffer().readableBytes()];
                            nal.getBuffer().getBytes(nal.getBuffer().readerIndex(), sps);
                            nal.setPayload(normalizeSps(sps));
                        } catch (Exception e) {
                            log.error("Failed to process sps packet", e);
                        }
                        // Only the first SPS in the frame is normalized.
                        break;
                    }
                }
            } else {
                //no slice header in this frame, add configs to key frame
                log.info("Add config in key frame");
                // Index 0 is treated as the SPS and every later index as a PPS.
                for (int i = 0; i < paramSets.length; ++i) {
                    NalUnit nal;
                    if (i == 0) {
                        //SPS
                        nal = new NalUnit(ChannelBuffers.wrappedBuffer(normalizeSps(paramSets[i])));
                    } else {
                        //PPS
                        nal = new NalUnit(ChannelBuffers.wrappedBuffer(paramSets[i]));
                    }
                    output.addNalUnit(nal);
                }
            }
        }
    }


    /**
     * Modify SPS to be compatible with decoder
     *
     * @param sps sps packet in byte array
     * @return normalized packet byte array
     */
    private byte[] normalizeSps(byte[] sps) {
        try {
            SeqParamSet seqParamSet = SpsCodec.decode(sps);
            // The SPS is kept as is when rewriting is off or its VUI already has nonzero reorder
            // frames and decoder buffering.
            if (maxDecFrameBuffering < 0 ||
                    ((seqParamSet.vui != null) && (seqParamSet.vui.numReorderFrames != 0) && (seqParamSet.vui.maxDecFrameBuffering != 0))) {
                return sps;
            } else {
                if (seqParamSet.vui == null) {
                    seqParamSet.vuiFlag = 1;
                    seqParamSet.vui = new VuiParameters();
                }
                // At least one reorder frame is declared; a nonzero value from the stream is kept.
                if (seqParamSet.vui.numReorderFrames == 0) {
                    seqParamSet.vui.numReorderFrames = 1;
                }
                seqParamSet.vui.maxDecFrameBuffering = maxDecFrameBuffering;
                // The original SPS length is passed along to the encoder.
                return SpsCodec.encode(seqParamSet, sps.length);
            }
        } catch (Exception e) {
            LOG.error("Failed to normalize SPS " + HexUtils.toHex(sps), e);
            return sps;
        }
    }

    /**
     * Does list of NAl contains slice type nal unit
     *
     * @param nalUnits list of NAL units
     * @return true if contains
     */
    private boolean containsSlice(List<NalUnit> nalUnits) {
        for (NalUnit nal : nalUnits) {
            // 5 is IDR slice, 1 is non-IDR slice
            if (nal.getType() == 5 || nal.getType() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does list of NAl contains annex B nal unit
     *
     * @param nalUnits list of NAL units
     * @return true if contains
     */
    private boolean hasAnnexBStartCode(List<NalUnit> nalUnits) {
        for (NalUnit nal : nalUnits) {
            int pos = NalUtils.findStartCode(nal.getBuffer(), 4);
            if (pos != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Are all nal units keyframe related
     *
     * @param nalUnits list of NAl units
     * @return true if all are keyrealated
     */
    private boolean allKeyRelated(List<NalUnit> nalUnits) {
        for (NalUnit nal : nalUnits) {
            if (!isKeyRelated(nal)) return false;
        }
        return true;
    }

    /**
     * Is this NAl related to keyframe
     *
     * @param nal NAL unit to check
     * @return true if the unit belongs to a keyframe
     */
    private boolean isKeyRelated(NalUnit nal) {
        switch (nal.getType()) {
            case 5: // IDR slice
            case 6: // SEI
            case 7: // SPS
            case 8: // PPS
            case 9: // access unit delimiter
            case 14: // prefix NAL unit
                return true;
            default:
                return false;
        }
    }

    /**
     * Copy from source NALs defined range only those that are allowed to target frame
     *
     * @param source         source array
     * @param from           first element to start from
     * @param to             the non-inclusive last element to be included in copy
     * @param targetFrame    frame the allowed NAL units are added to
     */
    private void copyAllowedNals(List<NalUnit> source, int from, int to, H264Frame targetFrame) {
        for (int i = from; i < to; i++) {
            NalUnit nal = source.get(i);
            // B slices are only reported; they are still copied if their type is allowed.
            if (nal.getSliceType() == SliceType.B) {
                log.warn("It is B-frame!");
            }
            // Types outside nalTypes are stripped, including key related ones such as SEI (6) or
            // access unit delimiter (9) unless configured.
            if (nalTypes.contains(nal.getType())) {
                targetFrame.addNalUnit(nal);
            } else {
                if (log.isDebugEnabled()) log.debug("Strip NALu type " + nal.getType());
            }
        }
    }

    private void parseNalTypes() {
        if (!Strings.isNullOrEmpty(allowedNalTypes)) {
            // Entries are parsed without trimming, so " 5" fails, is logged and skipped, while the
            // remaining entries still apply.
            String[] split = allowedNalTypes.split(",");
            for (String type : split) {
                try {
                    nalTypes.add(Integer.parseInt(type));
                } catch (NumberFormatException e) {
                    log.warn("Failed to parse NAL unit type " + type, e);
                }
            }
        } else {
            // SPS, PPS, IDR slice, non-IDR slice, filler data
            nalTypes.add(7);
            nalTypes.add(8);
            nalTypes.add(5);
            nalTypes.add(1);
            nalTypes.add(12);
        }
    }

}
