package com.norvanix.media.rtp.normalizer;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.core.channel.attribute.AttributeType;
import com.norvanix.core.channel.attribute.video.VideoOrientation;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.common.TimestampUtils;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.flightrecorder.Category;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.setting.Settings;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all bitstream remux operations
 */
public abstract class BitstreamNormalizer implements Normalizer {
    /**
     * The static LOG and the per-client log share this logger name.
     */
    private static final String LOGGER_NAME = "BitstreamNormalizer";
    protected static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);
    protected final Logger log;
    protected final MediaClient client;
    protected final IFlightRecorder flightRecorder;
    /**
     * Parameter sets for this stream
     */
    byte[][] paramSets;

    /**
     * Sequence number
     */
    protected int sequenceNumber = 1;
    /**
     * Last input frame timestamp
     */
    protected Long lastFrameTime;
    /**
     * Last input frame sync time
     */
    protected Long syncTime;

    /**
     * Consecutive timestamp errors threshold
     */
    protected final int tsErrorThreshold;
    protected int consecutiveTsErrors;

    /**
     * Output queue
     */
    protected LinkedList<MediaFrame> outputQueue;

    public BitstreamNormalizer(MediaClient client) {
        tsErrorThreshold = Settings.VIDEO_BITSTREAM_NORMALIZER_CONSECUTIVE_TS_ERRORS_THRESHOLD.getValue();
        consecutiveTsErrors = 0;
        this.client = client;
        log = client.getWCSClient().getLogger(LOGGER_NAME);
        outputQueue = new LinkedList<MediaFrame>();
        flightRecorder = client.getWCSClient().getFlightRecorder();
    }

    /**
     * Feed frame from source
     *
     * @param inboundFrame frame from source
     */
    @Override
    public abstract void feed(MediaFrame inboundFrame);

    /**
     * Poll MediaFrame from output queue or null if output queue is empty
     *
     * @return media frame or null if queue is empty
     */
    @Override
    public MediaFrame poll() {
        if (outputQueue.isEmpty()) {
            return null;
        } else {
            return outputQueue.poll();
        }
    }

    /**
     * Set parameter sets for normalizer
     */
    @Override
    public void setParameterSets(byte[]... parameterSets) {
        paramSets = parameterSets;
    }

    /**
     * Fix timing of the source frame and copy timing, sequence, payload and orientation to the normalized frame
     *
     * @param normalized frame to save result of normalization
     * @param source     original Media frame to normalize
     */
    protected void normalizeFrame(MediaFrame normalized, MediaFrame source) {
        // Timing is corrected on the source first so the normalized frame copies the corrected
        // values.
        fixTimestamps(source);
        normalized.setTimestamp(source.getTimestamp());
        normalized.setSyncTime(source.getSyncTime());
        normalized.setSequence(source.getSequence());
        normalized.setMarker(source.getMarker());
        normalized.setPayload(source.getPayload());
        // Masking keeps the counter in 16 bits, e.g. 65536 becomes 0.
        sequenceNumber = normalized.stampSequence(sequenceNumber) & 0xFFFF;
        copyOrientation(normalized, source);
    }

    /**
     * Find orientation of incoming stream and set it to output data
     *
     * @param outputFrame output frame
     * @param inputFrame  input frame
     */
    private void copyOrientation(MediaFrame outputFrame, MediaFrame inputFrame) {
        // Orientation comes from the first input channel data that has it, and is set only on
        // output channel data that is modifiable.
        if (inputFrame.getChannelData().size() > 0) {
            //find orientation
            for (ChannelData channelData : inputFrame.getChannelData()) {
                if (channelData.hasAttribute(AttributeType.VIDEO_ORIENTATION)) {
                    VideoOrientation orientation = (VideoOrientation) channelData.getAttribute(AttributeType.VIDEO_ORIENTATION);
                    outputFrame.setOrientation(orientation.getOrientation());
                    //set orientation after all transformations
                    for (ChannelData channelInfo : outputFrame.getChannelData()) {
                        if (channelInfo.isModifiable()) {
                            channelInfo.setAttribute(orientation);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * If sender has wrong timing, shift the frame timestamp and sync time forward past the previous frame
     *
     * @param frame current frame
     */
    private void fixTimestamps(MediaFrame frame) {
        long increaseBy = 0;
        if (lastFrameTime != null && syncTime != null) {
            // A sync time that does not move forward shifts the frame to one tick past the
            // previous sync time.
            if (syncTime >= frame.getSyncTime()) {
                increaseBy = TimeUtils.ticksToSamples(syncTime - frame.getSyncTime() + 1, 90000);
                consecutiveTsErrors++;
            } else if (lastFrameTime != frame.getTimestamp() && TimestampUtils.isWrapped(frame.getTimestamp(), lastFrameTime)) {
                //if TS changed due to possible wrapping, then all ok
                //reset insufficient TS error counter
                consecutiveTsErrors = 0;
            } else {
                // Otherwise the frame is moved past the previous timestamp plus 90 samples, which
                // is 1 ms at 90 kHz.
                increaseBy = TimestampUtils.timestampDelta(frame.getTimestamp(), lastFrameTime) + 90;
                consecutiveTsErrors++;
            }

            if (Settings.ENABLE_FLIGHT_RECORDER_TEST.getValue() && flightRecorder.isCategoryEnabled(Category.WCS1438)) {
                flightRecorder.record("TEST MESSAGE");
                flightRecorder.flush();
                flightRecorder.stop();
            }
            
            // Once errors reach the threshold, the pending shift is dropped and the count reset,
            // so a lasting offset is accepted instead of shifting every frame.
            if (consecutiveTsErrors >= tsErrorThreshold && increaseBy > 0) {
                log.warn("Reached consecutive timestamp errors threshold, errors count " + consecutiveTsErrors);
                consecutiveTsErrors = 0;
                increaseBy = 0;
            }

            if (increaseBy > 0) {
                String logMessage = "Timing problem: Last received frame time " + lastFrameTime + "; syncTime - " + syncTime
                        + ".\nCurrent frame time - " + frame.getTimestamp() + "; syncTime - " + frame.getSyncTime()
                        + "; frame type - " + frame.getFrameType() + "\nIncreasing on " + increaseBy + " samples";
                log.warn(logMessage);
                frame.setTimestamp(frame.getTimestamp() + increaseBy);
                frame.setSyncTime(frame.getSyncTime() + TimeUtils.samplesToTicks(increaseBy, 90000));
                if (increaseBy > 1000 && flightRecorder.isCategoryEnabled(Category.WCS1438)) {
                    flightRecorder.record(logMessage);
                    flightRecorder.flush();
                    flightRecorder.stop();
                }
            }
        }
        // The stored values are taken after correction, so the next frame is compared against the
        // shifted timing.
        syncTime = frame.getSyncTime();
        lastFrameTime = frame.getTimestamp();
    }

}
