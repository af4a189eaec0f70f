/*
 * Wraps one video frame and its codec as a writer task, so a writer can order it by the frame's
 * sync time and get it back through write(), which calls the writer's writeVideo.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.MediaFrame;

/**
 * A video frame to write; its time is the frame's sync time (decoding time, ms).
 */
public class VideoWriterTask extends WriterTask {

    private final CodecFormat codec;
    /**
     * Not final: setFrame swaps the frame after construction, which also changes the time
     * getTimeInMS reports and what write hands on.
     */
    private MediaFrame frame;

    public VideoWriterTask(OutputTaskWriter writer, CodecFormat codec, MediaFrame frame) {
        super(writer);
        this.codec = codec;
        this.frame = frame;
    }

    public MediaFrame getFrame() {
        return frame;
    }

    public void setFrame(MediaFrame frame) {
        this.frame = frame;
    }

    @Override
    public long getTimeInMS() {
        return frame.getSyncTime();
    }

    @Override
    public CodecFormat getCodec() {
        return codec;
    }

    @Override
    public void write() throws WriteException {
        // Needs a writer; a task made with a null writer, as in HlsFrameFeed, is read through
        // getFrame by whoever holds it.
        getWriter().writeVideo(this);
    }

    @Override
    public String toString() {
        return "VideoWriterTask{" + codec + ", " + frame.getFrameType() + ", " + frame.getSyncTime() + " ms}";
    }
}
