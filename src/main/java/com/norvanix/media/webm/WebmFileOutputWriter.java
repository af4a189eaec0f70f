package com.norvanix.media.webm;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.output.ffmpeg.FileFFOutputWriter;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.VideoConfig;

/**
 * A WebM file (FFmpeg's webm muxer) of a stream whose audio, if any, is Opus or Vorbis, written as
 * it comes.
 */
public class WebmFileOutputWriter extends FileFFOutputWriter {

    public WebmFileOutputWriter(String filePath, CodecFormat audioCodec, VideoConfig videoConfig, FileRecordConfig fileRecordConfig) {
        super(filePath, audioCodec, videoConfig, fileRecordConfig);
    }
}
