/*
 * Wraps one audio chunk as a writer task: its time is the chunk's timestamp, and write hands the
 * task back to its writer's writeAudio.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;

/**
 * An audio chunk to write; its timestamp is the time in ms.
 */
public class AudioWriterTask extends WriterTask {

    private final AudioChunk chunk;

    public AudioWriterTask(OutputTaskWriter writer, AudioChunk chunk) {
        super(writer);
        this.chunk = chunk;
    }

    @Override
    public long getTimeInMS() {
        return chunk.timestamp;
    }

    public byte[] getData() {
        return chunk.data;
    }

    @Override
    public CodecFormat getCodec() {
        return chunk.codec;
    }

    public AudioChunk getAudioDataChunk() {
        return chunk;
    }

    @Override
    public void write() throws WriteException {
        // The task picks the writer's audio path; CommonFileRecorderThreadManager calls this on
        // the writer's thread.
        getWriter().writeAudio(this);
    }

    @Override
    public String toString() {
        return "AudioWriterTask{" + chunk.codec + ", " + chunk.timestamp + " ms, " + chunk.data.length + " bytes}";
    }
}
