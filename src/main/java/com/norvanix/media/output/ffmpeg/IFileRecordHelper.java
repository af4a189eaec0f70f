package com.norvanix.media.output.ffmpeg;

import com.norvanix.server.commons.rmi.data.impl.Stream;

/**
 * The stream side of a {@link FileRecorder}: the stream, where its files go and their names.
 */
public interface IFileRecordHelper {

    /**
     * Asks the publisher for a key frame, which a new file starts with.
     */
    void requestKeyFrame();

    Stream getStream();

    String getRecordDir();

    /**
     * The file name of the template, with the number of the file when it is not the first and the
     * extension of the recording's container (.ts for H.264 when recordH264ToTs).
     */
    String constructRecordName(String fileTemplate, boolean recordH264ToTs);

    /**
     * The number (from 1) of the file that the next name is for.
     */
    void setRotationIndex(int index);
}
