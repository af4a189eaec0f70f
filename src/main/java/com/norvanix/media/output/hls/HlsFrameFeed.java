package com.norvanix.media.output.hls;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;

/**
 * Hands a media session's frames to an HLS writer as writer tasks. Each video frame is a copy, and
 * a key frame without SPS and PPS gets the session's, as MPEG-TS carries them in band.
 */
public class HlsFrameFeed implements FrameListener {

    private final CodecFormat videoCodec = new VideoCodec();
    private final IFFHLSOutputWriter writer;

    public HlsFrameFeed(IFFHLSOutputWriter writer) {
        this.writer = writer;
    }

    @Override
    public void onFrame(MediaSession session, MediaFrame frame) {
        if (frame instanceof H264Frame) {
            writer.addWriterTask(new VideoWriterTask(null, videoCodec, session.withParameterSets((H264Frame) frame)));
        } else if (frame instanceof AudioFrame) {
            AudioFrame audio = (AudioFrame) frame;
            writer.addWriterTask(new AudioWriterTask(null,
                    new AudioChunk(audio.getCodec(), audio.getData(false), audio.getSyncTime(), audio.getSequence())));
        }
    }
}
