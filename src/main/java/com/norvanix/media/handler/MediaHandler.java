package com.norvanix.media.handler;

import com.norvanix.sdk.setting.Settings;

/**
 * A handler of the frames of one stream or track; with the stats setting on, it keeps the sizes of
 * the last minute's frames.
 */
public abstract class MediaHandler {
    private final String streamName;
    private final String id;
    private final SlidingWindow frameSizes = new SlidingWindow(60);

    protected MediaHandler(String streamName, String id) {
        this.streamName = streamName;
        this.id = id;
    }

    protected void count(int size) {
        if (Settings.STATS.getValue()) {
            frameSizes.add(size, System.currentTimeMillis());
        }
    }

    /**
     * The average frame size of the last minute.
     */
    public long getAverageFrameSize() {
        return frameSizes.get(System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + streamName + "/" + id + "}";
    }
}
