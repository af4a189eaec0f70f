/*
 * Tracks the time span of one HLS segment as audio and video writer tasks are offered to add, and
 * decides when the segment is complete. Timestamps in milliseconds widen separate audio, video and
 * overall start/end bounds, with -1 meaning "not yet seen". A key frame that arrives once the
 * duration is near the target closes the video side (videoEOS). After that, only frames within the
 * closed video range are accepted, so audio can catch up. ready() then compares how far audio and
 * video reach to decide whether the segment can be emitted.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public class Segment implements ISegment {
    private final Logger log;
	private  int id;
	private  String filename;

    private  String name;

	private long startPts;

    /**
     * -1 means no audio frame has been recorded yet; the other video and end bounds use the same
     * sentinel. updatePts replaces the sentinel with the first timestamp instead of taking a min
     * or max against it.
     */
    private long audioStartPts = -1;

    private long videoStartPts = -1;

    private long audioEndPts = -1;

    private long videoEndPts = -1;
	private long endPts = -1;
	/**
	 * Video closes a segment on a key frame once the duration reaches this value minus 150 ms,
	 * while an audio-only segment needs the full value.
	 */
	private long targetDurationMs = 2000;
	/**
	 * Once set, video no longer moves any bound: later video frames are only accepted strictly
	 * inside (startPts, videoEndPts).
	 */
	private boolean videoEOS = false;
    private boolean hasAudio = false;
    private boolean startedWithKeyFrame = false;
    private boolean hasVideo = false;
    /**
     * IOSSegmentShaper clears this when a key frame reports a new resolution.
     */
    private boolean continuous = true;

    private boolean hasGap = false;

    public Segment(long startPts, int id, long targetDurationMs, Logger log) {
        this.startPts = startPts;
        this.id = id;
        this.targetDurationMs = targetDurationMs;
        this.log = log;
    }

	/**
	 * Presetting endPts gives getDuration a real value before any frame is added; with the other
	 * constructor, endPts stays -1 until the first accepted frame.
	 */
	public Segment(long startPts, int id, long targetDurationMs, Logger log, long endPts) {
        this(startPts, id, targetDurationMs, log);
		this.endPts = endPts;
	}

    @Override
    public void setId(int id){
        this.id = id;
    }

    @Override
    public float getIdWithParent() {
        return 0;
    }

    @Override
    public Logger getLog() {
        return null;
    }

    @Override
    public void setLog(Logger log) {

    }

    @Override
    public long getStartPts() {
        return startPts;
    }

    @Override
    public void setStartPts(long startPts) {

    }

    @Override
    public long getEndPts() {
        return endPts;
    }

    @Override
    public void setEndPts(long endPts) {

    }

    public void setVideoEOS() {
        this.videoEOS = true;
    }

    /**
     * Closes the video side only when the segment is long enough. For example, with a 2000 ms
     * target and startPts 10000, endPts 11900 gives 1900 >= 1850 and closes; endPts 11800 gives
     * 1800 and does not. On closing, the closing timestamp is folded into both the video and
     * overall end bounds.
     */
    public boolean setVideoEOS(long timeInMS) {
        if (getDuration() >= targetDurationMs - 150) {
            setVideoEOS();
            updatePts(timeInMS, CodecType.VIDEO);
            updatePts(timeInMS);
            return true;
        }
        return false;
    }

    @Override
    public long getVideoEndPts() {
        return videoEndPts;
    }

    @Override
    public void setVideoEndPts(long videoEndPts) {

    }

    /**
     * Returns false when the frame does not belong to this segment, and true when it was taken;
     * taken frames widen the bounds they touch.
     */
    @Override
    public boolean add(WriterTask task) {
        long timeInMS = task.getTimeInMS();
        CodecType codecType = task.getCodec().getType();
        switch (codecType){
            case VIDEO:
                VideoWriterTask videoWriterTask = (VideoWriterTask) task;
                MediaFrame videoFrame = videoWriterTask.getFrame();

                this.hasVideo = true;

                if (videoEOS) {
                    // Both ends are exclusive and no bound moves, so the closed segment's video
                    // range stays fixed.
                    if (timeInMS > startPts && timeInMS < videoEndPts) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // The first video frame fixes startedWithKeyFrame; a non-key start is logged
                    // but still accepted.
                    if (videoStartPts == -1) {
                        if (!FrameType.videoFrameKey.equals(videoFrame.getFrameType())) {
                            log.warn("Segment starting with non I-Frame, pts " + timeInMS);
                        }
                        startedWithKeyFrame = FrameType.videoFrameKey.equals(videoFrame.getFrameType());
                    } else if(videoStartPts != -1 && FrameType.videoFrameKey.equals(videoFrame.getFrameType())){
                        if (setVideoEOS(timeInMS)) {
                            return false;
                        }
                    }
                    updatePts(timeInMS, codecType);
                }
                break;
            case AUDIO:
                this.hasAudio = true;

                if (videoEOS) {
                    // With videoEndPts 12000, audio at 12015 is accepted (within 20 ms) and 12025
                    // is rejected. Accepted audio here widens only the audio bounds, not startPts
                    // or endPts.
                    if (timeInMS >= startPts && (timeInMS <= videoEndPts || checkBoundary(timeInMS, videoEndPts))) {
                        updatePts(timeInMS, codecType);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // The AUDIO case has no break, so it falls into default, which only breaks,
                    // and then reaches the overall update below.
                    updatePts(timeInMS, codecType);
                }
            default:
                break;
        }
        // Reached by video before closing, by audio before videoEOS, and by any other codec type.
        updatePts(timeInMS);
        return true;
    }

    @Override
    public ISegment getParentSegment() {
        return null;
    }

    /**
     * Replaces the audio end only while audio currently reaches past video; endPts is then
     * recomputed from the video end and the new audio end.
     */
    @Override
    public void backupAudioEndPts(long audioEndPts) {
        if (this.audioEndPts > videoEndPts) {
            this.audioEndPts = audioEndPts;
            this.endPts = Math.max(videoEndPts, this.audioEndPts);
        }
    }

    @Override
    public boolean isIndependent() {
        return false;
    }

    @Override
    public boolean isLastSegment() {
        return false;
    }

    @Override
    public void setLastSegment(boolean lastSegment) {

    }

    @Override
    public String getDateTime() {
        return null;
    }

    @Override
    public void setDateTime(String dateTime) {

    }

    /**
     * On the first sample of a codec, the end equals the start; codec types other than VIDEO and
     * AUDIO leave all bounds unchanged.
     */
    private void updatePts(long timeInMS, CodecType codecType) {
        switch (codecType){
            case VIDEO:
                if (videoStartPts == -1) {
                    videoStartPts = timeInMS;
                } else {
                    videoStartPts = Math.min(videoStartPts, timeInMS);
                }
                if (videoEndPts == -1) {
                    videoEndPts = videoStartPts;
                } else {
                    videoEndPts = Math.max(videoEndPts, timeInMS);
                }
                break;
            case AUDIO:
                if (audioStartPts == -1) {
                    audioStartPts = timeInMS;
                } else {
                    audioStartPts = Math.min(audioStartPts, timeInMS);
                }
                if (audioEndPts == -1) {
                    audioEndPts = audioStartPts;
                } else {
                    audioEndPts = Math.max(audioEndPts, timeInMS);
                }
                break;
        }
    }

    /**
     * startPts from the constructor acts as an existing lower bound unless it is -1, so only an
     * earlier frame can pull it down.
     */
    private void updatePts(long timeInMS) {
        if (startPts == -1) {
            startPts = timeInMS;
        } else {
            startPts = Math.min(startPts, timeInMS);
        }
        if (endPts == -1) {
            endPts = timeInMS;
        } else {
            endPts = Math.max(endPts, timeInMS);
        }
    }

    /**
     * A mixed segment needs videoEOS plus audio that reaches the video end. An audio-only segment
     * needs the full target duration. A video-only segment needs just videoEOS.
     */
    @Override
    public boolean ready() {
        if (hasAudio && hasVideo) {
            if (!videoEOS) {
                if (log.isDebugEnabled()) {
                    log.debug(id + " videoEOS false, not ready");
                }
                return false;
            } else {
                // For example, with videoEndPts 12000, an audio end of 11985 is ready through the
                // boundary check, 12100 is ready because it exceeds the video end, and 11900 falls
                // through to return false.
                if (checkBoundary(audioEndPts, videoEndPts)) {
                    if (log.isDebugEnabled()) {
                        log.debug(id + " Within boundaries, ready");
                    }
                    return true;
                } else if (audioEndPts > videoEndPts) {
                    if (log.isDebugEnabled()) {
                        log.debug(id + " Audio behind video, ready");
                    }
                    return true;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(id + " Not ready but videoEOS set");
                    }
                }
            }
        } else if (hasAudio) {
            // With a 2000 ms target and startPts 5000, this is ready once endPts reaches 7000.
            return endPts - startPts >= targetDurationMs;
        } else if (hasVideo) {
            return videoEOS;
        }
        return false;
    }

    @Override
    public boolean partialReady() {
        return false;
    }

    /**
     * The 20 ms tolerance is inclusive: 2000 against 2020 passes, and 2000 against 2021 fails.
     */
    public static boolean checkBoundary(long audioEndPts, long videoEndPts) {
        return Math.abs(audioEndPts - videoEndPts) <= 20;
    }

	@Override
	public List<WriterTask> getData() {
		return data;
	}

    @Override
    public void setData(List<WriterTask> data) {
        this.data = data;
    }

    private List<WriterTask> data;

	@Override
	public boolean isFull() {
		return false;
	}

    @Override
    public void setFull(boolean full) {

    }

    @Override
    public int getId() {
		return id;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public void setFilename(String filename) {
		this.filename = filename;
        // lastIndexOf returns -1 when there is no slash, so the whole filename becomes the name; a
        // null filename throws before either field is usable.
        this.name = filename.substring(filename.lastIndexOf("/") + 1);
 	}

	@Override
	public String getName() {
		return this.name;
	}

    @Override
    public void setName(String name) {

    }

	@Override
	public long getDuration() {
		// While endPts is still -1, this is negative (for example -5001 for startPts 5000), so
		// setVideoEOS cannot close an empty segment.
		return endPts - startPts;
	}

    @Override
    public boolean isContinuous() {
        return continuous;
    }

    @Override
    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    @Override
    public long getAudioStartPts() {
        return audioStartPts;
    }

    @Override
    public void setAudioStartPts(long audioStartPts) {

    }

    @Override
    public long getVideoStartPts() {
        return videoStartPts;
    }

    @Override
    public void setVideoStartPts(long videoStartPts) {

    }

    @Override
    public long getAudioEndPts() {
        return audioEndPts;
    }

    @Override
    public void setAudioEndPts(long audioEndPts) {

    }

    @Override
    public boolean isVideoEOS() {
        return videoEOS;
    }

    @Override
    public boolean isHasAudio() {
        return hasAudio;
    }

    @Override
    public void setHasAudio(boolean hasAudio) {

    }

    @Override
    public boolean isHasVideo() {
        return hasVideo;
    }

    @Override
    public void setHasVideo(boolean hasVideo) {

    }

    @Override
    public boolean isHasGap() {
        return hasGap;
    }

    @Override
    public void setHasGap(boolean hasGap) {
        this.hasGap = hasGap;
    }

    @Override
    public boolean isStartedWithKeyFrame() {
        return startedWithKeyFrame;
    }

    @Override
    public void setStartedWithKeyFrame(boolean startedWithKeyFrame) {

    }

    /**
     * Identity is the id alone; since setId can change it, the id must not be changed while the
     * segment sits in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Segment segment = (Segment) o;
        return id == segment.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "Segment{" +
                "id=" + id +
                ", filename='" + filename + '\'' +
                ", startPts=" + startPts +
                ", audioStartPts=" + audioStartPts +
                ", videoStartPts=" + videoStartPts +
                ", audioEndPts=" + audioEndPts +
                ", videoEndPts=" + videoEndPts +
                ", endPts=" + endPts +
                ", targetDurationMs=" + targetDurationMs +
                ", duration " + (endPts - startPts) +
                ", videoEOS=" + videoEOS +
                ", hasAudio=" + hasAudio +
                ", hasVideo=" + hasVideo +
                ", hasGap=" + hasGap +
                '}';
    }
}
