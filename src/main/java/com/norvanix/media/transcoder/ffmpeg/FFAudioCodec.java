/*
 * Wraps one FFmpeg codec context, opened as either encoder or decoder for a CodecFormat. Encoding
 * resamples caller PCM to the codec's rate and channels when they differ, appends it to a pending
 * buffer whose start pts is tracked in samples, cuts it into frame_size chunks, converts each to
 * the codec's sample format with formatter and turns every packet out into a ChannelData. Decoding
 * sends one packet and converts every frame received to 16-bit interleaved PCM through a formatter
 * made from the first frame. The packet, frame and plane pointer are reused by every call, and
 * close must come last.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.encoder.data.ChannelData;
import com.norvanix.media.MediaLog;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.setting.Settings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * The FFmpeg encoder or decoder of an audio codec format. PCM in and out is 16-bit little-endian,
 * interleaved; encoded frames are raw (AAC without ADTS: its AudioSpecificConfig is the
 * extradata).
 */
public class FFAudioCodec {

    private final CodecFormat format;
    private final int channels;
    private final AVCodecContext context;
    /**
     * Reused by every encode and decode call and freed only in close.
     */
    private final AVPacket packet = av_packet_alloc();
    private final AVFrame frame = av_frame_alloc();
    private final PointerPointer<BytePointer> plane = new PointerPointer<>(1);
    /**
     * Between 16-bit interleaved PCM and the codec's sample format, at the codec's rate.
     */
    private Resampler formatter;
    /**
     * Converts caller PCM whose rate or channels differ from the codec's; resamplerRate and
     * resamplerChannels record what it was built for.
     */
    private Resampler resampler;
    private int resamplerRate;
    private int resamplerChannels;
    /**
     * Encoder input not yet a whole frame, and the pts (samples) of its first sample; -1 before
     * the first input.
     */
    private byte[] pending = new byte[0];
    private long pendingPts = -1;

    public FFAudioCodec(CodecFormat format, boolean encoder) throws CodecException {
        this.format = format;
        // A format with no channel count is treated as mono.
        this.channels = format.getChannels() != null ? format.getChannels() : 1;
        String name = libraryName(format.getName());
        AVCodec codec = encoder ? avcodec_find_encoder_by_name(name) : avcodec_find_decoder_by_name(name);
        // Both a null result and a null native pointer mean FFmpeg has no such codec.
        if (codec == null || codec.isNull()) {
            throw new CodecException("No FFmpeg " + (encoder ? "encoder" : "decoder") + " for " + format);
        }
        context = avcodec_alloc_context3(codec);
        context.sample_rate(format.getSampleRate());
        av_channel_layout_default(context.ch_layout(), channels);
        // With a time base of one over the sample rate, pts count samples: at 48000 Hz, pts 48000
        // is one second.
        context.time_base(av_make_q(1, format.getSampleRate()));
        if (encoder) {
            // The encoder takes the first sample format the codec lists; formatter converts S16
            // into it.
            context.sample_fmt(codec.sample_fmts().get(0));
            context.bit_rate(format.getBitrate());
            // Makes the encoder put its configuration into extradata, which getExtradata reads,
            // rather than into the stream.
            context.flags(context.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
        }
        if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
            avcodec_free_context(context);
            throw new CodecException("Can't open FFmpeg " + name + " for " + format);
        }
        if (encoder) {
            // Only the sample format changes here; rate and channels stay the codec's.
            formatter = new Resampler(AV_SAMPLE_FMT_S16, format.getSampleRate(), channels, context.sample_fmt(), format.getSampleRate(), channels);
        }
        MediaLog.getInstance().add((encoder ? "NENC:" : "FFDecoderNative:") + format.getName().toUpperCase() + "/FFMPEG, " + format);
    }

    /**
     * FFmpeg's name of the codec of a format's encoding name.
     */
    public static String libraryName(String name) {
        // Unlisted names are just lower-cased, e.g. "G722" becomes "g722".
        switch (name.toUpperCase()) {
            case "PCMA":
                return "pcm_alaw";
            case "PCMU":
                return "pcm_mulaw";
            case "MPEG4-GENERIC":
                return "aac";
            case "OPUS":
                return "libopus";
            case "SPEEX":
                return "libspeex";
            default:
                return name.toLowerCase();
        }
    }

    public CodecFormat getFormat() {
        return format;
    }

    public byte[] getExtradata() {
        // Empty when the codec has no extradata.
        byte[] extradata = new byte[context.extradata_size()];
        if (extradata.length > 0) {
            context.extradata().get(extradata);
        }
        return extradata;
    }

    /**
     * Encodes PCM of the given rate and channels whose first sample belongs to timeMs (negative:
     * it follows the PCM before). Audio is cut into the codec's frames; a frame's timestamp is ms,
     * its RTP timestamp is samples of the codec's rate. Buffered audio further than
     * AAC_ENCODER_SYNC_DROP_THRESHOLD from timeMs is dropped and timing starts again at timeMs.
     */
    public List<ChannelData> encode(byte[] pcm, int rate, int pcmChannels, long timeMs) throws CodecException {
        if (rate != format.getSampleRate() || pcmChannels != channels) {
            // The resampler is reused while the caller's rate and channels stay the same; a change
            // closes it and builds a new one.
            if (resampler == null || resamplerRate != rate || resamplerChannels != pcmChannels) {
                if (resampler != null) {
                    resampler.close();
                }
                resampler = new Resampler(AV_SAMPLE_FMT_S16, rate, pcmChannels, AV_SAMPLE_FMT_S16, format.getSampleRate(), channels);
                resamplerRate = rate;
                resamplerChannels = pcmChannels;
            }
            pcm = resampler.resample(pcm);
        }
        // Bytes per sample across all channels: 2 for mono, 4 for stereo.
        int sampleBytes = 2 * channels;
        if (timeMs >= 0) {
            long pts = TimeUtils.toSamples(timeMs, format.getSampleRate());
            // With pendingPts 48000 and 480 samples pending, the next PCM is expected at 48480; a
            // pts further from that than the threshold drops the pending samples and restarts
            // timing at the new pts.
            long expected = pendingPts + pending.length / sampleBytes;
            long threshold = TimeUtils.toSamples(Settings.AAC_ENCODER_SYNC_DROP_THRESHOLD.getValue(), format.getSampleRate());
            if (pendingPts < 0 || Math.abs(pts - expected) > threshold) {
                pending = new byte[0];
                pendingPts = pts;
            }
        }
        // A first call with negative timeMs leaves pendingPts at -1, so timing starts from 0.
        pendingPts = Math.max(pendingPts, 0);
        byte[] joined = Arrays.copyOf(pending, pending.length + pcm.length);
        System.arraycopy(pcm, 0, joined, pending.length, pcm.length);
        pending = joined;
        // A frame_size of 0 means the codec takes any count, so all pending samples form one
        // frame; with nothing pending frameSize is 0 and the loop does not run.
        int frameSize = context.frame_size() > 0 ? context.frame_size() : pending.length / sampleBytes;
        List<ChannelData> encoded = new ArrayList<>();
        // A tail shorter than one frame stays pending for the next call.
        while (frameSize > 0 && pending.length >= frameSize * sampleBytes) {
            frame.nb_samples(frameSize);
            frame.format(context.sample_fmt());
            frame.sample_rate(format.getSampleRate());
            av_channel_layout_copy(frame.ch_layout(), context.ch_layout());
            // Each frame gets a fresh buffer, released by av_frame_unref after sending.
            av_frame_get_buffer(frame, 0);
            try (BytePointer in = new BytePointer(pending)) {
                // Rates are equal on both sides, so frameSize samples in fill exactly frameSize
                // samples out.
                formatter.convert(frame.data(), frameSize, plane.put(0, in), frameSize);
            }
            frame.pts(pendingPts);
            // The pts advances one frame per iteration, e.g. 1024 samples for an AAC frame.
            pendingPts += frameSize;
            pending = Arrays.copyOfRange(pending, frameSize * sampleBytes, pending.length);
            int sent = avcodec_send_frame(context, frame);
            av_frame_unref(frame);
            if (sent < 0) {
                throw new CodecException("Can't encode " + format + ": " + sent);
            }
            // Drains every packet ready; the encoder may hold frames back, so a call can return
            // fewer packets than frames sent, or none.
            while (avcodec_receive_packet(context, packet) >= 0) {
                byte[] payload = new byte[packet.size()];
                packet.data().get(payload);
                ChannelData data = new ChannelData();
                data.setPayload(payload);
                data.setPayloadType(format.getPt());
                // The RTP timestamp is the packet pts in samples; the timestamp is that pts in ms.
                data.setRtpTimestamp(packet.pts());
                data.setTimestamp(TimeUtils.toTimestamp(packet.pts(), format.getSampleRate()));
                data.setSampleCount(frameSize);
                encoded.add(data);
                av_packet_unref(packet);
            }
        }
        return encoded;
    }

    /**
     * Decodes one encoded frame into PCM of the codec's rate and channels.
     */
    public byte[] decode(byte[] data) throws CodecException {
        av_new_packet(packet, data.length);
        packet.data().put(data);
        // The packet is released right after sending, whether sending succeeded or not.
        int sent = avcodec_send_packet(context, packet);
        av_packet_unref(packet);
        if (sent < 0) {
            throw new CodecException("Can't decode " + format + ": " + sent);
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        while (avcodec_receive_frame(context, frame) >= 0) {
            if (formatter == null) {
                // Made from the first decoded frame's format, rate and channels, then reused for
                // later frames.
                formatter = new Resampler(frame.format(), frame.sample_rate(), frame.ch_layout().nb_channels(),
                        AV_SAMPLE_FMT_S16, format.getSampleRate(), channels);
            }
            // Input samples scaled to the output rate, plus 256 for buffered samples: 960 samples
            // from 48000 Hz to 48000 Hz give room for 1216.
            int room = frame.nb_samples() * format.getSampleRate() / frame.sample_rate() + 256;
            try (BytePointer out = new BytePointer((long) room * 2 * channels)) {
                int samples = formatter.convert(plane.put(0, out), room, frame.extended_data(), frame.nb_samples());
                // A negative count appends nothing.
                byte[] bytes = new byte[Math.max(samples, 0) * 2 * channels];
                out.get(bytes);
                pcm.writeBytes(bytes);
            }
            av_frame_unref(frame);
        }
        // Empty when the decoder gives no frame for this packet.
        return pcm.toByteArray();
    }

    /**
     * Frees the context, packet, frame, plane pointer and both resamplers; the instance is
     * unusable afterwards.
     */
    public void close() {
        avcodec_free_context(context);
        av_packet_free(packet);
        av_frame_free(frame);
        plane.close();
        if (formatter != null) {
            formatter.close();
        }
        if (resampler != null) {
            resampler.close();
        }
    }
}
