package com.norvanix.media.transcoder.ffmpeg;

/**
 * How codecs run: JNI, the FFmpeg libraries in this process.
 */
public enum TranscoderMode {
    JNI
}
