/*
 * Keeps one H.264 frame's NAL units in order, as they are added, and derives its properties from
 * them: key or inter, the first slice type, and a picture size read by parsing the frame's SPS on
 * each call. getData writes the units with Annex B start codes or with length prefixes, while
 * getSize counts only unit bytes. getSliceHeader, getWidth, getHeight and getData walk the list,
 * so a unit must be added first.
 */
package com.norvanix.media.rtp.frame.video.h264;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.h264.model.SliceType;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.params.SeqParamSet;
import com.norvanix.media.rtp.frame.video.params.SpsCodec;
import com.norvanix.sdk.client.MediaClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An H.264 access unit: its NAL units (null until the first is added) and flags. It is a key frame
 * when it carries an IDR slice or parameter sets.
 */
public class H264Frame extends MediaFrame {

    private final int flags;
    private List<NalUnit> nalUnits;

    public H264Frame(MediaClient client) {
        this(client, 0, 0);
    }

    public H264Frame(MediaClient client, long timestamp, int flags) {
        this.flags = flags;
        setTimestamp(timestamp);
    }

    public int getFlags() {
        return flags;
    }

    public List<? extends NalUnit> getNalUnits() {
        return nalUnits;
    }

    public void setNalUnits(List<? extends NalUnit> units) {
        // Copies the given units into a new list, so later changes to the caller's list do not
        // reach the frame.
        nalUnits = new ArrayList<>(units);
    }

    public void addNalUnit(NalUnit unit) {
        if (nalUnits == null) {
            nalUnits = new ArrayList<>();
        }
        nalUnits.add(unit);
    }

    public void addNalUnits(List<? extends NalUnit> units) {
        for (NalUnit unit : units) {
            addNalUnit(unit);
        }
    }

    @Override
    public FrameType getFrameType() {
        if (nalUnits != null) {
            for (NalUnit unit : nalUnits) {
                if (unit.getType() == 5 || unit.getType() == 7 || unit.getType() == 8) {
                    return FrameType.videoFrameKey;
                }
            }
        }
        return FrameType.videoFrameInter;
    }

    /**
     * The slice type of the first slice when the frame also carries SPS and PPS, so that its slice
     * header can be read; null otherwise.
     */
    public SliceType getSliceHeader() {
        SliceType slice = null;
        int config = 0;
        for (NalUnit unit : nalUnits) {
            // Bit 1 marks an SPS and bit 2 a PPS, so config reaches 3 only when both are present,
            // in either order.
            config |= unit.getType() == 7 ? 1 : unit.getType() == 8 ? 2 : 0;
            // Keeps the first non-null slice type, since getSliceType is null for units that are
            // not slices.
            slice = slice == null ? unit.getSliceType() : slice;
        }
        return config == 3 ? slice : null;
    }

    /**
     * The picture width that the frame's SPS gives (after cropping); 0 without an SPS.
     */
    public int getWidth() {
        SeqParamSet sps = getSps();
        // Each crop offset counts two pixels; e.g. picWidthInMbsMinus1 119 with no cropping gives
        // 120 * 16 = 1920.
        return sps == null ? 0 : (sps.picWidthInMbsMinus1 + 1) * 16 - 2 * (sps.frameCropLeftOffset + sps.frameCropRightOffset);
    }

    public int getHeight() {
        SeqParamSet sps = getSps();
        // With frameMbsOnlyFlag 0 the height doubles; e.g. picHeightInMapUnitsMinus1 67, frame
        // only and bottom crop 4 give 68 * 16 - 8 = 1080.
        int fields = sps == null ? 0 : 2 - sps.frameMbsOnlyFlag;
        return sps == null ? 0 : fields * ((sps.picHeightInMapUnitsMinus1 + 1) * 16 - 2 * (sps.frameCropTopOffset + sps.frameCropBottomOffset));
    }

    private SeqParamSet getSps() {
        for (NalUnit unit : nalUnits) {
            if (unit.getType() == 7) {
                return SpsCodec.parse(unit.getBytes());
            }
        }
        return null;
    }

    @Override
    public byte[] getData(boolean annexB) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (NalUnit unit : nalUnits) {
            byte[] bytes = unit.getBytes();
            int prefix = annexB ? 1 : bytes.length;
            // Four big-endian bytes precede each unit: 00 00 00 01 as a start code, or the unit's
            // length, e.g. 00 00 00 05 for five bytes.
            data.writeBytes(new byte[]{(byte) (prefix >> 24), (byte) (prefix >> 16), (byte) (prefix >> 8), (byte) prefix});
            data.writeBytes(bytes);
        }
        return data.toByteArray();
    }

    @Override
    public int getSize() {
        int size = 0;
        if (nalUnits != null) {
            for (NalUnit unit : nalUnits) {
                size += unit.getBuffer().readableBytes();
            }
        }
        return size;
    }
}
