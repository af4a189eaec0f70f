/*
 * Rewrites the SPS and PPS units in the H264 key frames of a segment so that the parameter set ids
 * stay consistent across frames and segments. shape walks the segment's tasks, tracks the stream
 * resolution and replaces each key frame with a rebuilt copy. spsId is the shared state: the first
 * SPS seen seeds it, later SPS units either adopt it or update it, and every PPS is rewritten to
 * point at it. A change of resolution marks the segment as not continuous and resets spsId so that
 * the next SPS seeds it again.
 */
package com.norvanix.media.output.hls.ll;

import com.norvanix.media.video.Resolution;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.video.h264.NalUnit;
import com.norvanix.media.rtp.frame.video.params.SeqParamSet;
import com.norvanix.media.rtp.frame.video.params.SpsCodec;
import com.norvanix.media.rtp.frame.video.params.PicParamSet;
import com.norvanix.media.rtp.frame.video.params.PpsCodec;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes H264 key frames by rewriting the parameter set ids of their SPS/PPS units.
 */
public class IOSSegmentShaper {

    private static final String LOGGER_NAME = "IOSSegmentShaper";

    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * Media Client, passed to the newly built frames
     */
    private final MediaClient client;
    private Logger log;

    /**
     * Stream resolution
     */
    private Resolution resolution;
    /**
     * -1 means no SPS has been seen since construction or the last resolution change.
     */
    private int spsId = -1;

    public IOSSegmentShaper(MediaClient client) {
        this.client = client;
        this.resolution = new Resolution(0, 0);
    }

    /**
     * Frames are replaced in place in the segment's task list; non-key frames and non-H264 video
     * are left untouched.
     */
    public void shape(ISegment segment) {
        for (WriterTask task : segment.getData()) {
            if (task.getCodec().getType().equals(CodecType.VIDEO) && task.getCodec().getName().equals("H264")) {
                H264Frame frame = (H264Frame) ((VideoWriterTask) task).getFrame();
                if (frame.getFrameType().equals(FrameType.videoFrameKey)) {
                    // The first key frame only records the resolution and is never counted as a
                    // change.
                    if (resolution.isEmpty()) {
                        this.resolution.update(frame.getWidth(), frame.getHeight());
                    } else {
                        if (resolution.update(frame.getWidth(), frame.getHeight())) {
                            if (mainLog.isDebugEnabled()) {
                                mainLog.debug("Resolution changed to " + resolution);
                            }
                            segment.setContinuous(false);
                            // Clearing the remembered id lets the new stream's SPS id be taken as
                            // it is rather than overwritten.
                            this.spsId = -1;
                        }
                    }
                    H264Frame shapedFrame = shapeH264Unit(frame);
                    ((VideoWriterTask) task).setFrame(shapedFrame);
                }
            }
        }
    }

    private H264Frame shapeH264Unit(H264Frame frame) {
        // A new unit list is built so that the original frame stays intact if parsing fails
        // partway through.
        List<NalUnit> nalUnits = new ArrayList<NalUnit>(frame.getNalUnits().size());
        try {
            for (NalUnit nalUnit : frame.getNalUnits()) {
                switch (nalUnit.getType()) {
                    // SPS
                    case 7:
                        nalUnits.add(shapeSps(nalUnit));
                        break;
                    // PPS
                    case 8:
                        nalUnits.add(shapePps(nalUnit));
                        break;
                    default:
                        nalUnits.add(nalUnit);
                }
            }
        } catch (Exception e) {
            mainLog.error("Failed to shape H264 unit", e);
            //if any error happens don't do anything with frame
            return frame;
        }
        // The rebuilt frame carries the original timestamp, sync time and flags together with the
        // new unit list.
        H264Frame shapedFrame = new H264Frame(this.client, frame.getTimestamp(), frame.getFlags());
        shapedFrame.setSyncTime(frame.getSyncTime());
        shapedFrame.setNalUnits(nalUnits);
        return shapedFrame;
    }

    /**
     * Parses the SPS, decides its id from the shared spsId, and re-encodes it into a new unit.
     */
    private NalUnit shapeSps(NalUnit nalUnit) {
        byte[] sps = new byte[nalUnit.getBuffer().readableBytes()];
        // The absolute getBytes leaves the source buffer's reader index where it was, so the
        // original unit can still be returned unchanged.
        nalUnit.getBuffer().getBytes(nalUnit.getBuffer().readerIndex(), sps);
        SeqParamSet set = SpsCodec.parse(sps);
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("SPS " + set.seqParamSetId + "  " + HexUtil.toHex(sps));
        }
        if (spsId == -1) {
            spsId = set.seqParamSetId;
        } else {
            // When the final byte is -128, the parsed id is replaced by the remembered one;
            // otherwise the remembered id follows this SPS.
            if (sps[sps.length - 1] == -128) {
                set.seqParamSetId = spsId;
            } else {
                spsId = set.seqParamSetId;
            }
        }
        byte[] shaped = SpsCodec.encode(set);
        NalUnit shapedUnit = wrapByteArrayIntoUnit(shaped);
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("SPS " + set.seqParamSetId + "  " + HexUtil.toHex(shaped));
        }
        return shapedUnit;
    }

    private NalUnit shapePps(NalUnit nalUnit) {
        byte[] pps = new byte[nalUnit.getBuffer().readableBytes()];
        nalUnit.getBuffer().getBytes(nalUnit.getBuffer().readerIndex(), pps);
        PicParamSet set = PpsCodec.parse(pps);
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("PPS " + set.ppsId + "  " + HexUtil.toHex(pps));
        }
        // The PPS points at whatever id is remembered at this moment, so an SPS earlier in the
        // same frame, or in an earlier frame, determines it.
        set.spsId = spsId;
        byte[] shaped = PpsCodec.encode(set);
        NalUnit shapedUnit = wrapByteArrayIntoUnit(shaped);
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("PPS " + set.ppsId + "  " + HexUtil.toHex(shaped));
        }
        return shapedUnit;
    }

    /**
     * ChannelBuffers.wrappedBuffer wraps the array without copying it, so the encoded bytes must
     * not be modified afterwards.
     */
    private NalUnit wrapByteArrayIntoUnit(byte[] shaped) {
        return new NalUnit(ChannelBuffers.wrappedBuffer(shaped));
    }
}
