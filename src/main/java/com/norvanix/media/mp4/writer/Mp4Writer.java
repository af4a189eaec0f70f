package com.norvanix.media.mp4.writer;

import com.norvanix.media.output.ffmpeg.FFMuxer;

import java.io.IOException;

/**
 * An MP4 file through FFmpeg's mp4 muxer: an AAC track when the audio time base (its sample rate)
 * is not -1, an H.264 track when the video one is not. The AAC config comes from the first
 * chunk's codec, the avcC from the first key frame.
 */
public class Mp4Writer extends FFMuxer {

    public Mp4Writer(long audioTimeBase, long videoTimeBase, String path) throws IOException {
        super("mp4", path, null);
        if (videoTimeBase != -1) {
            addVideo(0, 0);
        }
        if (audioTimeBase != -1) {
            addAudio("mpeg4-generic", (int) audioTimeBase, 1, null);
        }
    }
}
