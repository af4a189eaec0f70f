package com.norvanix.media;

import java.util.ArrayList;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last lines the codecs wrote, in memory: each starts with the codec's marker, as
 * "FFDecoderNative:H264/FFMPEG," for a decoder or "NENC:H264/FFMPEG," for an encoder.
 */
public class MediaLog {

    private static final Logger log = LoggerFactory.getLogger(MediaLog.class);
    private static final MediaLog instance = new MediaLog();
    private static final int MAX_LINES = 1000;
    private final LinkedList<String> lines = new LinkedList<>();

    public static MediaLog getInstance() {
        return instance;
    }

    public synchronized void add(String line) {
        log.info(line);
        lines.add(line);
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    public synchronized Iterable<String> getLines() {
        return new ArrayList<>(lines);
    }
}
