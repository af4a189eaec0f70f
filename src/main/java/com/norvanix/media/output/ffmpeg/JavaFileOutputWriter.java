/*
 * Writes one MP4 or TS file in Java from audio and video tasks. The constructor fixes the output
 * audio format from getEncodingAudioCodec and prepares a decoder and encoder for transcoding. init
 * opens Mp4Writer or TsWriter according to the file extension. Audio whose codec and channels
 * match the output is written directly; other audio is decoded to PCM and re-encoded first. Both
 * audio and video timestamps go through timeHelper and are converted to samples of their stream's
 * time base before reaching the IJavaWriter.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.encoder.data.ChannelData;
import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.mp4.writer.Mp4Writer;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.sender.audio.RtpPayloadTypes;
import com.norvanix.media.rtp.sender.audio.RtpSender;
import com.norvanix.media.rtp.sender.audio.RtpSenderFactory;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.decoder.AudioPacketDecoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.media.utils.TimestampShifter;
import com.norvanix.media.utils.Timescale;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFileOutputWriter extends AbstractOutputWriter {
    private static Logger log = LoggerFactory.getLogger("FileFFOutputWriter");
    /**
     * Nothing in this class reassigns it, so the sample conversion branches in both write methods
     * always run.
     */
    private static Timescale timescaleOut = Timescale.SAMPLES;
    private final TimestampShifter tsShifter;

    private IJavaWriter writer;
    private FileRecordConfig fileRecordConfig;
    private String filePath;
    private AudioConfig audioConfig;
    private VideoConfig videoConfig;
    private RtpSender audioPacketStreamEncoder;
    private CodecFormat farEndCodec;
    private AudioPacketDecoder audioPacketStreamDecoder;

    private boolean initialized = false;
    private boolean destroyed = false;
    private Long recordSize = 0L;

    public JavaFileOutputWriter(
            String filePath,
            CodecFormat audioCodec,
            VideoConfig videoConfig,
            FileRecordConfig fileRecordConfig,
            TimestampShifter tsShifter) {
        super(timescaleOut);

        this.videoConfig = videoConfig;
        this.filePath = filePath;
        this.fileRecordConfig = fileRecordConfig;
        this.tsShifter = tsShifter;

        // Without an audio codec all audio fields stay null. Extradata is read from a separately
        // initialized clone, which is closed right away. If reading it fails, the error is logged
        // and construction continues without extradata.
        if (audioCodec != null) {
            farEndCodec = getEncodingAudioCodec();
            audioConfig = new AudioConfig(farEndCodec.getName(), new AVRational(1, farEndCodec.getSampleRate()), farEndCodec.getChannels());

            CodecFormat cloneCodec = farEndCodec.clone();
            cloneCodec.init();
            try {
                audioConfig.setExtradata(cloneCodec.getEncoderExtradata());
            } catch (CodecException e) {
                log.error(e.getMessage(), e);
            }
            cloneCodec.close();

            audioPacketStreamDecoder = new AudioPacketDecoder();
            audioPacketStreamEncoder = RtpSenderFactory.create(null, farEndCodec);
        }
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return fileRecordConfig;
    }

    @Override
    public synchronized void updateFilePath(String newFilePath) {
        this.filePath = newFilePath;
    }

    @Override
    public synchronized void init(boolean ignoreVideoStream) throws FFInitException {
        if (audioConfig != null && audioPacketStreamEncoder.isCodecReady()) {
            try {
                audioConfig.setExtradata(audioPacketStreamEncoder.getExtradata());
            } catch (CodecException e) {
                throw new FFInitException("Vorbis codec already closed, " + e.getMessage());
            }
        }
        if (ignoreVideoStream) {
            videoConfig = null;
        }
        if (!initialized) {
            log.info("Init output writer '" + filePath + "'" + "\n" + audioConfig + "\n" + videoConfig);
            try {
                if (filePath.endsWith(".mp4")) {
                    // -1 tells Mp4Writer that the track is absent; audio uses its sample rate as
                    // the time base, for example 48000 for 48 kHz, and video always uses 90000.
                    long audioTimeBase = audioConfig != null ? audioConfig.getTimeBase().getDenominator() : -1;
                    long videoTimeBase = videoConfig != null ? 90000L : -1;
                    writer = new Mp4Writer(audioTimeBase, videoTimeBase, filePath);
                } else {
                    writer = new TsWriter(audioConfig, videoConfig, filePath, tsShifter);
                }
            } catch (IOException e) {
                throw new FFInitException(e);
            }
            log.debug("Writer has been successfully opened");
            initialized = true;
        }
    }

    /**
     * convertAudioTime returns -1 for a task that must be dropped. The AudioChunk carries the
     * encoder's codec, the timestamp converted to samples, and the task's original millisecond
     * time. recordSize counts payload bytes before the write is attempted.
     */
    private void internalWriteAudio(AudioWriterTask task) throws WriteException {
        long timestamp = task.getTimeInMS();
        byte[] data = task.getData();
        CodecFormat codec = task.getCodec();

        if (log.isDebugEnabled()) {
            log.debug(timeHelper.printLog(timestamp, "A"));
        }
        timestamp = timeHelper.convertAudioTime(timestamp);
        if (timestamp == -1) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("(A) timecode for write: " + codec.getName() + " " + timestamp);
        }
        //convert timecode to samples
        if (Timescale.SAMPLES.equals(timescaleOut)) {
            timestamp = TimeUtils.toSamples(timestamp, audioConfig.getTimeBase().getDenominator());
            if (log.isDebugEnabled()) {
                log.debug("(A) timecode converted to samples: " + codec.getName() + " " + timestamp);
            }
        }
        recordSize += data.length;
        try {
            writer.writeAudio(new AudioChunk(audioPacketStreamEncoder.getCodec(), data, timestamp, task.getTimeInMS()), null);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        super.writeAudio(task);

        CodecFormat farEndAudioCodec = task.getCodec();
        //if input and output equals, write in output timescale
        if (farEndCodec.equals(farEndAudioCodec) &&
                farEndCodec.getChannels().equals(farEndAudioCodec.getChannels())) {
            internalWriteAudio(task);
        } else {
            //decode to PCM
            //encode from PCM
            //write in output timescale
            AudioChunk audioChunk = task.getAudioDataChunk();
            byte[] decodeData = audioPacketStreamDecoder.decode(audioChunk);
            if (decodeData != null && decodeData.length > 0) {
                // The encoder gets the incoming codec's payload type, channel count, RTP timestamp
                // and sequence number along with the PCM data.
                int payloadType = RtpPayloadTypes.getPayloadType(farEndAudioCodec);
                List<ChannelData> framesList = audioPacketStreamEncoder.encode(
                        decodeData,
                        payloadType,
                        farEndAudioCodec.getChannels(),
                        audioChunk.timestamp,
                        audioChunk.sequenceNumber);
                if (framesList != null && framesList.size() > 0) {
                    for (ChannelData frame : framesList) {
                        AudioChunk audioDataChunk = new AudioChunk(farEndCodec, frame.getData(), frame.getTimestamp(), frame.getSequenceNumber());
                        internalWriteAudio(new AudioWriterTask(null, audioDataChunk));
                    }
                }
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        super.writeVideo(task);

        MediaFrame frame = task.getFrame();
        long timestamp = task.getTimeInMS();
        CodecFormat codec = task.getCodec();

        if (log.isDebugEnabled()) {
            log.debug(timeHelper.printLog(timestamp, "V"));
        }

        timestamp = timeHelper.convertVideoTime(timestamp);
        if (timestamp == -1) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("(V) timecode for write: " + codec.getName() + " " + timestamp);
        }
        //convert timecode to samples
        if (Timescale.SAMPLES.equals(timescaleOut)) {
            timestamp = TimeUtils.toSamples(timestamp, videoConfig.getTimeBase().getDenominator());
            if (log.isDebugEnabled()) {
                log.debug("(V) timecode converted to samples: " + codec.getName() + " " + timestamp);
            }
        }
        recordSize += frame.getSize();
        // The presentation time keeps its offset from the decoding time, which becomes the sync time.
        frame.setTimestamp(timestamp + frame.getTimestamp() - TimeUtils.toSamples(frame.getSyncTime(), videoConfig.getTimeBase().getDenominator()));
        // Example: a converted timestamp of 180000, a frame timestamp of 93000 and a sync time
        // equal to 90000 samples give 183000, which keeps the 3000-sample offset. The sync time is
        // then set back in ticks of the new decoding time.
        frame.setSyncTime(TimeUtils.samplesToTicks(timestamp, videoConfig.getTimeBase().getDenominator()));
        try {
            // Only H264 frames can be written; the frame is cast before being passed on with a
            // null stream name.
            writer.writeVideo((H264Frame) task.getFrame(), null);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    @Override
    public synchronized void close() {
        if (audioPacketStreamEncoder != null) {
            audioPacketStreamEncoder.close();
        }
        if (audioPacketStreamDecoder != null) {
            audioPacketStreamDecoder.close();
        }
        destroyed = true;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Failed to close writer " + filePath, e);
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public Long getDuration() {
        if (writer == null) {
            return 0L;
        }
        return writer.getDuration();
    }

    @Override
    public Long getRecordSize() {
        return recordSize;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getCreationModificationTime() {
        return writer.getCreationModificationTime();
    }
}
