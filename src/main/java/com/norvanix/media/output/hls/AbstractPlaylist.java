package com.norvanix.media.output.hls;

import com.norvanix.media.output.hls.ll.segment.ISegment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * A live media playlist (RFC 8216) of the last segments a writer finished, made again at each
 * segment: the full playlist and its delta update, where the segments a client may skip are
 * replaced by EXT-X-SKIP.
 */
public abstract class AbstractPlaylist {

    private final int size;
    private final List<ISegment> listed = new ArrayList<>();
    private final Deque<ISegment> retired = new ArrayDeque<>();
    private long targetDuration = 1;
    private int discontinuitySequence;
    private volatile String playlist;
    private volatile String deltaPlaylist;

    /**
     * A playlist of the last size segments.
     */
    protected AbstractPlaylist(int size) {
        this.size = size;
    }

    /**
     * The tags that follow EXT-X-TARGETDURATION.
     */
    protected abstract String tags(long targetDuration);

    /**
     * How many of the first listed segments a delta update skips.
     */
    protected int skippable(List<ISegment> listed, long targetDuration) {
        return 0;
    }

    /**
     * Lists the segment. Returns the segment that has been out of the playlist for as long as the
     * playlist lasts, whose file may go now; null when none.
     */
    public synchronized ISegment add(ISegment segment) {
        listed.add(segment);
        targetDuration = Math.max(targetDuration, Math.round(segment.getDuration() / 1000.0));
        if (listed.size() > size) {
            ISegment old = listed.remove(0);
            discontinuitySequence += old.isContinuous() ? 0 : 1;
            retired.add(old);
        }
        playlist = render(0);
        deltaPlaylist = render(skippable(listed, targetDuration));
        return retired.size() > size ? retired.poll() : null;
    }

    /**
     * Null until the first segment.
     */
    public String getPlaylist() {
        return playlist;
    }

    public String getDeltaPlaylist() {
        return deltaPlaylist;
    }

    private String render(int skipped) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:").append(targetDuration).append('\n')
                .append(tags(targetDuration))
                .append("#EXT-X-MEDIA-SEQUENCE:").append(listed.get(0).getId()).append('\n')
                .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(discontinuitySequence).append('\n');
        if (skipped > 0) {
            text.append("#EXT-X-SKIP:SKIPPED-SEGMENTS=").append(skipped).append('\n');
        }
        for (ISegment segment : listed.subList(skipped, listed.size())) {
            if (!segment.isContinuous()) {
                text.append("#EXT-X-DISCONTINUITY\n");
            }
            text.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", segment.getDuration() / 1000.0))
                    .append(segment.getFilename()).append('\n');
        }
        return text.toString();
    }
}
