package com.norvanix.media.output.hls.ll.segment;

import com.norvanix.media.output.ffmpeg.WriterTask;

import java.util.List;

import org.slf4j.Logger;

/**
 * An HLS media segment: the writer tasks it holds, their times (ms, -1 until seen) and how it is
 * listed.
 */
public interface ISegment {

    void setId(int id);

    int getId();

    float getIdWithParent();

    Logger getLog();

    void setLog(Logger log);

    long getStartPts();

    void setStartPts(long startPts);

    long getEndPts();

    void setEndPts(long endPts);

    long getVideoEndPts();

    void setVideoEndPts(long videoEndPts);

    long getAudioStartPts();

    void setAudioStartPts(long audioStartPts);

    long getVideoStartPts();

    void setVideoStartPts(long videoStartPts);

    long getAudioEndPts();

    void setAudioEndPts(long audioEndPts);

    /**
     * Takes the task; false when it belongs to the next segment.
     */
    boolean add(WriterTask task);

    ISegment getParentSegment();

    void backupAudioEndPts(long audioEndPts);

    boolean isIndependent();

    boolean isLastSegment();

    void setLastSegment(boolean lastSegment);

    String getDateTime();

    void setDateTime(String dateTime);

    /**
     * Whether the segment is complete.
     */
    boolean ready();

    boolean partialReady();

    List<WriterTask> getData();

    void setData(List<WriterTask> data);

    boolean isFull();

    void setFull(boolean full);

    String getFilename();

    void setFilename(String filename);

    String getName();

    void setName(String name);

    long getDuration();

    /**
     * False when the segment does not continue the one before (a discontinuity).
     */
    boolean isContinuous();

    void setContinuous(boolean continuous);

    boolean isVideoEOS();

    boolean isHasAudio();

    void setHasAudio(boolean hasAudio);

    boolean isHasVideo();

    void setHasVideo(boolean hasVideo);

    boolean isHasGap();

    void setHasGap(boolean hasGap);

    boolean isStartedWithKeyFrame();

    void setStartedWithKeyFrame(boolean startedWithKeyFrame);
}
