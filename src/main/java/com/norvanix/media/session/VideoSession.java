package com.norvanix.media.session;

import com.norvanix.rtp.rtcp.feedback.RtcpFeedbackType;

/**
 * The video part of a media session: the player of the video it receives and the streamer of the
 * video it sends.
 */
public interface VideoSession {

    String getId();

    MediaSession getMediaSession();

    /**
     * Sends RTCP feedback to the video's sender.
     */
    void sendRTCPVideoFeedback(RtcpFeedbackType type, Object data);

    Player getRtpVideoPlayer();

    Streamer getRtpVideoStreamer();

    interface Player {
        CodecConfig getCodecConfig();
    }

    interface CodecConfig {
        /**
         * The codec's extra data (H.264: SPS and PPS), empty when not known yet.
         */
        byte[] getExtradata();
    }

    interface Streamer {
        String getStreamId();
    }
}
