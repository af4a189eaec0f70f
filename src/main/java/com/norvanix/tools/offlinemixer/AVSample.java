package com.norvanix.tools.offlinemixer;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.rtp.frame.MediaFrame;

import java.util.List;

/**
 * What one mix step gives: H.264 frames and audio chunks, either null.
 */
public class AVSample {

    private final List<MediaFrame> video;
    private final List<AudioChunk> audio;

    public AVSample(List<MediaFrame> video, List<AudioChunk> audio) {
        this.video = video;
        this.audio = audio;
    }

    public List<MediaFrame> getVideo() {
        return video;
    }

    public List<AudioChunk> getAudio() {
        return audio;
    }
}
