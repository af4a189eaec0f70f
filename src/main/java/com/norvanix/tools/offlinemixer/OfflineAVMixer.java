/*
 * Mixes named streams offline at stream times the caller picks. A caller adds a stream, pushes its
 * decoded pictures and audio chunks, asks isReadyForMix, then calls offlineMix with the next time.
 * Each mix polls every video stream up to that time and draws each stream's latest picture into
 * one YUV 4:2:0 canvas, which it encodes to H.264. It also hands the audio queues to an audio
 * mixer for the same time. Public methods synchronize on the instance, so input can arrive on a
 * thread other than the one mixing.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.mixer.IdleTimeoutListener;
import com.norvanix.media.mixer.queue.SourceQueue;
import com.norvanix.media.mixing.audio.BaseAudioMixer;
import com.norvanix.media.mixing.stream.MixChunk;
import com.norvanix.media.mixing.stream.MixInput;
import com.norvanix.media.mixing.stream.VideoChunk;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.h264.parser.NalUtils;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;

/**
 * Mixes named streams at the stream times it is given: each stream's latest picture in a grid of
 * mixerVideoWidth x mixerVideoHeight (cells padded by mixerVideoGridLayoutPadding), encoded in
 * H.264, and their voices up to that time. Input comes in time order: it is ready to mix while the
 * input reaches mixerInBufferingMs past the last mix, or when every stream has ended; a stream
 * leaves the mix once it has ended and its media is mixed.
 */
public class OfflineAVMixer {

    /**
     * Key-frame interval given to the encoder, counted in encoded frames.
     */
    private static final int GOP_SIZE = 40;
    private final MediaClient mediaClient;
    private final IdleTimeoutListener idleTimeoutListener;
    private final MixerConfig config;
    private final OfflineAudioMixer audioMixer;
    private final FFEncoder encoder;
    private final int width;
    private final int height;
    private final ByteBuffer canvas;
    /**
     * Keyed by stream name; insertion order sets the order of pictures in the grid, so a stream's
     * cell can shift when another stream has no picture at a mix or leaves.
     */
    private final Map<String, Input> inputs = new LinkedHashMap<>();
    /**
     * Latest input time over all streams in ms, -1 before any input; isReadyForMix compares it
     * with mixTime.
     */
    private long inputTime = -1;
    private long mixTime;
    /**
     * Wall-clock time of the last input, from which the idle listener learns how long the mixer
     * has gone without input.
     */
    private long lastInput = System.currentTimeMillis();
    private boolean closed;

    private static class Input {
        OfflineVideoStream video;
        SourceQueue<MixInput, MixChunk> audio;
        /**
         * Set by removeOfflineStream; the input then stays until a mix passes its last input time.
         */
        boolean ended;
        /**
         * Latest stream time seen on this input, -1 until its first input.
         */
        long time = -1;
    }

    public OfflineAVMixer(MediaClient mediaClient, IdleTimeoutListener idleTimeoutListener, MixerConfig config) {
        this.mediaClient = mediaClient;
        this.idleTimeoutListener = idleTimeoutListener;
        this.config = config;
        // Rounded down to even because the 4:2:0 chroma planes are half size each way; for example
        // 1281 x 721 gives 1280 x 720 and a canvas of 1280*720*3/2 = 1,382,400 bytes.
        width = config.getMixerVideoWidth() & ~1;
        height = config.getMixerVideoHeight() & ~1;
        canvas = ByteBuffer.allocateDirect(width * height * 3 / 2);
        audioMixer = new OfflineAudioMixer(mediaClient, null, null, config);
        EncoderConfig encoderConfig = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, width, height, false, true);
        encoderConfig.setGopSize(GOP_SIZE);
        encoder = FFCodecFactory.createEncoder(encoderConfig);
    }

    /**
     * Only the flagged media kinds get a video stream or an audio queue; a second call with the
     * same name replaces the earlier entry.
     */
    public synchronized void addOfflineStream(String name, boolean audio, boolean video) {
        Input input = new Input();
        if (video) {
            input.video = new OfflineVideoStream(null, name, null, this, config);
        }
        if (audio) {
            input.audio = new SourceQueue<>(new MixInput(BaseAudioMixer.OUTPUT_SAMPLE_RATE));
        }
        inputs.put(name, input);
    }

    /**
     * The stream has no more input.
     */
    public synchronized void removeOfflineStream(String name) {
        inputs.get(name).ended = true;
    }

    public synchronized void onVideo(String name, DecoderResult picture, String mediaStreamId) {
        Input input = inputs.get(name);
        input.video.push(picture);
        received(input, picture.syncTime);
    }

    public synchronized void onAudio(String name, AudioChunk chunk, String mediaStreamId) {
        Input input = inputs.get(name);
        // toMixChunk may give null, in which case nothing is queued, but the chunk's time still
        // counts as input below.
        MixChunk mixChunk = input.audio.input.toMixChunk(chunk);
        if (mixChunk != null) {
            input.audio.add(mixChunk);
        }
        received(input, chunk.timestamp);
    }

    private void received(Input input, long time) {
        // Times only move forward here, so input that arrives late does not pull the ready mark
        // back.
        input.time = Math.max(input.time, time);
        inputTime = Math.max(inputTime, time);
        lastInput = System.currentTimeMillis();
    }

    /**
     * Tells the idle listener how long no input has come when it is not ready.
     */
    public synchronized boolean isReadyForMix() {
        if (closed) {
            return false;
        }
        // Example: with mixerInBufferingMs 500 and the last mix at 1000 ms, mixing waits until
        // some input reaches 1500 ms unless every stream has ended; with no streams it is never
        // ready.
        boolean ready = !inputs.isEmpty() && (inputTime >= mixTime + config.getMixerInBufferingMs()
                || inputs.values().stream().allMatch(input -> input.ended));
        if (!ready) {
            idleTimeoutListener.onIdle(this, System.currentTimeMillis() - lastInput);
        }
        return ready;
    }

    public synchronized AVSample offlineMix(long streamTimeMs) {
        mixTime = streamTimeMs;
        // close always returns true, so an input is closed and dropped once it has ended and its
        // last input is earlier than this mix.
        inputs.values().removeIf(input -> input.ended && input.time < streamTimeMs && close(input));
        List<MediaFrame> video = config.isHasVideo() ? mixVideo(streamTimeMs) : null;
        List<AudioChunk> audio = null;
        if (config.isHasAudio()) {
            audioMixer.setMixTime(streamTimeMs);
            audio = audioMixer.mixToChunk(inputs.values().stream().map(input -> input.audio).filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        return new AVSample(video, audio);
    }

    private List<MediaFrame> mixVideo(long time) {
        List<VideoChunk> polled = new ArrayList<>();
        List<DecoderResult> pictures = new ArrayList<>();
        for (Input input : inputs.values()) {
            if (input.video != null) {
                List<VideoChunk> chunks = input.video.poll(time);
                if (!chunks.isEmpty()) {
                    // Only the newest picture polled up to the time is drawn; older ones polled
                    // with it are just released.
                    pictures.add(chunks.get(chunks.size() - 1).decoderResult);
                }
                polled.addAll(chunks);
            }
        }
        // Drawing has to come before the references are dropped below, because compose reads the
        // pictures' data.
        compose(pictures);
        polled.forEach(chunk -> chunk.decoderResult.decrementRef());
        // The whole canvas is encoded, all black when no stream has a picture; the encoder may
        // hold frames back and return null.
        TranscoderResult encoded = encoder.encode(new DecoderResult(time, width, height, AV_PIX_FMT_YUV420P, canvas));
        if (encoded == null) {
            return null;
        }
        // Timestamp on the 90 kHz video clock: a sync time of 40 ms becomes 3600.
        H264Frame frame = new H264Frame(mediaClient, encoded.syncTime * 90, 0);
        frame.setSyncTime(encoded.syncTime);
        frame.addNalUnits(NalUtils.splitAnnexB(encoded.data));
        return List.of(frame);
    }

    /**
     * Draws the pictures on a black canvas in a grid of about as many columns as rows, each scaled
     * (nearest sample) to fit its padded cell and centred there.
     */
    private void compose(List<DecoderResult> pictures) {
        // Y at 16 and U, V at 128 give black in limited-range YUV.
        for (int i = 0; i < canvas.capacity(); i++) {
            canvas.put(i, (byte) (i < width * height ? 16 : 128));
        }
        int n = pictures.size();
        // Columns are ceil(sqrt(n)) and rows ceil(n / columns); 5 pictures give 3 columns and 2
        // rows, so at 1280 x 720 each cell is 426 x 360.
        int columns = (int) Math.ceil(Math.sqrt(n));
        for (int k = 0; k < n; k++) {
            DecoderResult picture = pictures.get(k);
            int cellWidth = width / columns;
            int cellHeight = height / ((n + columns - 1) / columns);
            int padding = config.getMixerVideoGridLayoutPadding();
            // Fits the picture inside its cell less the padding on each side, keeping its aspect
            // ratio.
            double scale = Math.min((cellWidth - 2 * padding) / (double) picture.getWidth(),
                    (cellHeight - 2 * padding) / (double) picture.getHeight());
            // Sizes and origins are made even so that the half-size chroma planes line up with
            // luma.
            int w = (int) (picture.getWidth() * scale) & ~1;
            int h = (int) (picture.getHeight() * scale) & ~1;
            int x0 = (k % columns * cellWidth + (cellWidth - w) / 2) & ~1;
            int y0 = (k / columns * cellHeight + (cellHeight - h) / 2) & ~1;
            int lumaSize = picture.getWidth() * picture.getHeight();
            int chromaWidth = (picture.getWidth() + 1) / 2;
            int chromaSize = chromaWidth * ((picture.getHeight() + 1) / 2);
            for (int plane = 0; plane < 3; plane++) {
                int sub = plane == 0 ? 1 : 2;
                // Source planes lie back to back: Y first, U at lumaSize, V one chroma plane
                // later, with odd chroma dimensions rounded up.
                int from = plane == 0 ? 0 : lumaSize + (plane - 1) * chromaSize;
                // On the canvas, U starts at width*height and V at width*height*5/4.
                int to = plane == 0 ? 0 : width * height * (plane + 3) / 4;
                int sourceWidth = plane == 0 ? picture.getWidth() : chromaWidth;
                for (int y = 0; y < h / sub; y++) {
                    // Nearest sample: destination row y takes source row y * sourceHeight / h of
                    // the same plane, and column x is picked the same way.
                    int row = from + y * picture.getHeight() / h * sourceWidth;
                    for (int x = 0; x < w / sub; x++) {
                        canvas.put(to + (y0 / sub + y) * (width / sub) + x0 / sub + x,
                                picture.getData().get(row + x * picture.getWidth() / w));
                    }
                }
            }
        }
    }

    private boolean close(Input input) {
        if (input.video != null) {
            input.video.close();
        }
        if (input.audio != null) {
            input.audio.input.close();
        }
        return true;
    }

    /**
     * From here on isReadyForMix returns false, so a mixing loop no longer asks for mixes.
     */
    public synchronized void close() {
        closed = true;
        inputs.values().forEach(this::close);
        audioMixer.close();
        encoder.close();
    }
}
