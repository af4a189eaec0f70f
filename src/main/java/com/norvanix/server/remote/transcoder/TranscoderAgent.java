/*
 * Transcodes a stream published on this server into a new one, using a single worker thread. start
 * creates an H.264 decoder and an encoder at the filter's size, and finds the source publisher. It
 * copies the source's audio config to this agent's session, marks the stream publishing and
 * subscribes. Each source frame is then queued to the executor. There audio passes straight
 * through, while video is decoded, thinned to the encoder's frame rate, re-encoded and pushed.
 * stop unsubscribes and closes both codecs on that same thread, after every frame already queued,
 * and the source's end calls shutdown.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.h264.parser.NalUtils;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;
import com.norvanix.server.remote.AgentRegistry;
import com.norvanix.server.remote.RemoteAgentListener;
import com.norvanix.server.remote.rtmp.RemoteAgent;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transcoder (transcoder:// or transcoder2:// uris): once played it decodes the local stream
 * remoteStreamName and publishes its pictures H.264-encoded at the encoder's size and at most its
 * frame rate as localStreamName, the audio as it is. It shuts down with its source.
 */
public class TranscoderAgent extends RemoteAgent implements FrameListener {

    private static final Logger log = LoggerFactory.getLogger(TranscoderAgent.class);
    /**
     * Annex B start code put before each parameter set so the decoder sees them in band.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * One thread only, so the codecs are never used concurrently and frames are transcoded in
     * arrival order.
     */
    private final ExecutorService executor;
    private MediaSession source;
    private FFDecoder decoder;
    private FFEncoder encoder;
    /**
     * Earliest sync time in ms for the next encoded picture; 0 at first, so the first picture is
     * always encoded. Only the executor thread touches it.
     */
    private long next;

    public TranscoderAgent(TranscoderAgentFilter filter, RemoteAgentListener listener) {
        super(filter, listener);
        executor = Executors.newSingleThreadExecutor(task -> new Thread(task, "Transcoder-" + filter.getLocalStreamName()));
    }

    @Override
    protected void start() {
        TranscoderEncoderConfig config = ((TranscoderAgentFilter) getFilter()).getEncoder();
        EncoderConfig encoderConfig = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, config.getWidth(), config.getHeight(),
                false, true);
        // GOP size equals the frame rate, e.g. fps 25 gives a key frame every 25 encoded pictures.
        encoderConfig.setGopSize(config.getFps());
        decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        encoder = FFCodecFactory.createEncoder(encoderConfig);
        source = WCS4Handler.publisherOf(getFilter().getRemoteStreamName());
        if (source == null) {
            log.warn("Transcoder {}: stream {} not found", getFilter().getUri(), getFilter().getRemoteStreamName());
            shutdown();
            return;
        }
        // Audio is pushed unchanged, so the output session needs the source's own audio codec and
        // config.
        session.setAudioConfig(source.getAudioCodec(), source.getAudioConfig());
        session.getStream().setStatus(StreamStatus.PUBLISHING);
        // Subscribed last, so no frame reaches transcode before the codecs and the session are set
        // up.
        source.addListener(this);
    }

    @Override
    protected void stop() {
        // Null when start did not find the source.
        if (source != null) {
            source.removeListener(this);
        }
        // Queued on the executor, so closing runs after frames that are already waiting and never
        // during a decode.
        executor.execute(() -> {
            // A start that failed may have made neither.
            if (decoder != null) {
                decoder.close();
            }
            if (encoder != null) {
                encoder.close();
            }
        });
        executor.shutdown();
    }

    @Override
    protected AgentRegistry<?> registry() {
        return TranscoderAgentRegistry.getInstance();
    }

    @Override
    public void onFrame(MediaSession session, MediaFrame frame) {
        // Handed off so the source's thread never waits on decoding or encoding.
        executor.execute(() -> transcode(frame));
    }

    @Override
    public void onStop(MediaSession session) {
        shutdown();
    }

    private void transcode(MediaFrame frame) {
        if (frame instanceof AudioFrame) {
            session.pushFrame(frame);
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Only key frames get the parameter sets, so any key frame can start the decode.
        if (frame.getFrameType() == FrameType.videoFrameKey) {
            // Parameter sets given out of band (RTMP, MP4) go before each key frame.
            for (byte[] set : new byte[][]{source.getSps(), source.getPps()}) {
                data.writeBytes(START_CODE);
                data.writeBytes(set);
            }
        }
        data.writeBytes(frame.getData(true));
        try {
            // Timestamps are on a 90 kHz clock, so /90 gives ms: 90000 becomes 1000.
            DecoderResult picture = decoder.decode(data.toByteArray(), frame.getTimestamp(), frame.getTimestamp() / 90, 0, 0,
                    frame.getCodecData());
            // Null means no picture came out of this input.
            if (picture != null) {
                encode(picture);
                // Releases the decoded picture after encoding; it must not be used after this.
                picture.decrementRef();
            }
        } catch (TranscoderException e) {
            log.warn("Transcoder {} can not decode: {}", getFilter().getUri(), e.getMessage());
        }
    }

    /**
     * Encodes the picture unless it comes before the next frame time of the encoder's frame rate
     * (less a quarter frame of jitter).
     */
    private void encode(DecoderResult picture) {
        // Integer ms per frame: fps 25 gives 40, fps 30 gives 33.
        long interval = 1000 / ((TranscoderAgentFilter) getFilter()).getEncoder().getFps();
        // Drops pictures early by more than a quarter frame: with interval 40 and next 1040, a
        // picture at 1030 is kept (1040 is not below 1040) and one at 1020 is dropped (1030).
        if (picture.syncTime + interval / 4 < next) {
            return;
        }
        // Keeps a steady grid: with next 1040, a picture at 1030 sets 1080. After a gap, max picks
        // the picture's own time: a picture at 2000 sets next to 2000.
        next = Math.max(next, picture.syncTime - interval) + interval;
        TranscoderResult encoded = encoder.encode(picture);
        if (encoded != null) {
            // Back to the 90 kHz clock: 1000 ms gives 90000.
            H264Frame frame = new H264Frame(session.getMediaClient(), encoded.syncTime * 90, 0);
            frame.setSyncTime(encoded.syncTime);
            // The encoder's Annex B output is split into NAL units for the frame.
            frame.addNalUnits(NalUtils.splitAnnexB(encoded.data));
            session.pushFrame(frame);
        }
    }
}
