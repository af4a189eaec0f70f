package com.norvanix.media.rtp.normalizer;

import com.norvanix.media.rtp.frame.MediaFrame;

/**
 * Frames are pushed with feed and pulled with poll; one input frame may yield zero, one or more
 * output frames.
 */
public interface Normalizer {

    /**
     * Feed frame to normalizer
     *
     * @param frame media frame
     */
    void feed(MediaFrame frame);

    /**
     * Poll media frame from normalizer output queue
     *
     * @return media frame or null if no frames in the queue
     */
    MediaFrame poll();

    /**
     * @param frame Media frame
     * @return true if current normalizer could process provided frame
     */
    boolean accepts(MediaFrame frame);

    /**
     * Set parameter sets for normalizer
     */
    void setParameterSets(byte[]... parameterSets);
}
