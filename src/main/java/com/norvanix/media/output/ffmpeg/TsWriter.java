package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.TimestampShifter;

import java.io.IOException;

import static org.bytedeco.ffmpeg.global.avutil.av_opt_set;

/**
 * MPEG-TS through FFmpeg's mpegts muxer: H.264 in Annex B (SPS and PPS in each key frame) and
 * raw AAC (put in ADTS by the muxer from the config's extradata). It writes a file, or without a
 * path memory that {@link #cut} takes, e.g. a segment ending before a key frame.
 */
public class TsWriter extends FFMuxer {

    public TsWriter(AudioConfig audioConfig, VideoConfig videoConfig, String path, TimestampShifter shifter) throws IOException {
        super("mpegts", path, shifter);
        if (audioConfig != null) {
            addAudio(audioConfig.getCodecName(), audioConfig.getTimeBase().getDenominator(), audioConfig.getChannels(),
                    audioConfig.getExtradata());
        }
        if (videoConfig != null) {
            addVideo(videoConfig.getWidth(), videoConfig.getHeight());
        }
    }

    /**
     * A writer to memory.
     */
    public TsWriter(AudioConfig audioConfig, VideoConfig videoConfig, TimestampShifter shifter) throws IOException {
        this(audioConfig, videoConfig, null, shifter);
    }

    /**
     * The stream written to memory since the last cut, a whole TS; the next part starts with its
     * own PAT and PMT.
     */
    public byte[] cut() {
        byte[] bytes = takeBytes(true);
        av_opt_set(context.priv_data(), "mpegts_flags", "+resend_headers", 0);
        return bytes;
    }
}
