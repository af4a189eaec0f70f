/*
 * Contract for writers that produce HLS playlists and segments. buildWriter chooses the
 * low-latency or the regular Java implementation from the ll flag. It gives each one a
 * MockMediaClient named after the stream with "-HLS" appended, together with the playlist
 * location, codec configs and listener.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.output.hls.AbstractPlaylist;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.output.hls.ll.writer.JavaLLHLSOutputWriter;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.MediaClient;

public interface IFFHLSOutputWriter {

    void shutdown();

    boolean isStarted();

    boolean isNativeReady();

    VideoConfig getVideoConfig();

    void addWriterTask(WriterTask writerTask);

    void start();

    void setConfig(AudioConfig audioConfig, VideoConfig videoConfig, FFOutputWriterListener listener);

    void init();

    void setMediaClient(MediaClient client);

    byte[] getRawSegment(String name);

    /**
     * Implementations without a playlist object inherit this default and return null.
     */
    default AbstractPlaylist getPlaylist() {
        return null;
    }

    /**
     * For example, ll=true and name "cam1" build a JavaLLHLSOutputWriter whose client is named
     * "cam1-HLS".
     */
    static IFFHLSOutputWriter buildWriter(boolean ll, String name, String playlistDir, String playlistName, AudioConfig audioConfig, VideoConfig videoConfig, FFOutputWriterListener listener) {
        if (ll) {
            return new JavaLLHLSOutputWriter(new MockMediaClient(name + "-HLS"), playlistDir, playlistName, audioConfig, videoConfig, listener);
        } else {
            return new JavaHLSOutputWriter(new MockMediaClient(name + "-HLS"), playlistDir, playlistName, audioConfig, videoConfig, listener);
        }
    }

}
