package com.norvanix.media.rtp.sender.audio;

import com.norvanix.encoder.data.ChannelData;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.packet.RtpPacket;
import com.norvanix.sdk.client.ClientDiagnostics;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;

/**
 * Encodes audio to one codec for an RTP stream: 16-bit little-endian PCM, or RTP packets of other
 * codecs that it decodes first. Its frames carry the time in ms, the RTP timestamp (samples of the
 * codec's rate), its SSRC and sequence numbers.
 */
public class RtpSender {

    private final Logger log;
    private final CodecFormat codec;
    private final Map<Integer, CodecFormat> decoders = new HashMap<>();
    private final long ssrc = ThreadLocalRandom.current().nextInt() & 0xFFFFFFFFL;
    private int sequenceNumber;
    private int sampleRate;
    private boolean codecReady;

    public RtpSender(MediaClient client, CodecFormat codec) {
        this.log = (client != null ? client.getWCSClient() : ClientDiagnostics.DEFAULT).getLogger("RtpSender");
        this.codec = codec;
        this.sampleRate = codec.getSampleRate();
    }

    public CodecFormat getCodec() {
        return codec;
    }

    /**
     * Whether the encoder is open, so that its extradata is final.
     */
    public boolean isCodecReady() {
        return codecReady;
    }

    public byte[] getExtradata() throws CodecException {
        return codec.getEncoderExtradata();
    }

    /**
     * The RTP clock rate of the frames sent.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Encodes PCM of the codec of the given payload type, its first sample at timestampMs.
     */
    public List<ChannelData> encode(byte[] pcm, int payloadType, Integer channels, long timestampMs, long sequenceNumber) {
        return encode(pcm, RtpPayloadTypes.getCodec(payloadType).getSampleRate(), channels, timestampMs);
    }

    /**
     * Decodes an RTP packet of audio at sampleRate and channels and encodes it.
     */
    public List<com.norvanix.core.channel.ChannelData> process(byte[] rtpPacket, int sampleRate, Integer channels, long rtpTimestamp, long timestampMs) {
        RtpPacket packet = new RtpPacket(rtpPacket);
        try {
            CodecFormat decoder = decoders.computeIfAbsent(packet.getPayloadType(), pt -> RtpPayloadTypes.getCodec(pt).clone());
            return new ArrayList<>(encode(decoder.decode(packet.getPayload()), sampleRate, channels, timestampMs));
        } catch (CodecException e) {
            log.warn(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Decodes an audio frame of another codec and encodes it from the frame's sync time on.
     */
    public List<com.norvanix.core.channel.ChannelData> transcode(AudioFrame frame) {
        CodecFormat from = frame.getCodec();
        try {
            byte[] pcm = decoders.computeIfAbsent(from.getPt(), pt -> from.clone()).decode(frame.getData(false));
            return new ArrayList<>(encode(pcm, from.getSampleRate(), from.getChannels(), frame.getSyncTime()));
        } catch (CodecException e) {
            log.warn(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Encodes one PCM frame and gives back the packets to send for it, their RTP timestamps on the
     * stream's clock.
     */
    public List<com.norvanix.core.channel.ChannelData> sendFrame(byte[] pcm, int sampleRate, int channels, long rtpTimestamp, long syncTime) {
        List<ChannelData> frames = encode(pcm, sampleRate, channels, syncTime);
        for (ChannelData frame : frames) {
            frame.setRtpTimestamp(frame.getRtpTimestamp() * this.sampleRate / codec.getSampleRate());
        }
        return new ArrayList<>(frames);
    }

    private List<ChannelData> encode(byte[] pcm, int rate, int channels, long timestampMs) {
        try {
            List<ChannelData> frames = codec.getEncoder().encode(pcm, rate, channels, timestampMs);
            for (ChannelData frame : frames) {
                frame.setSequenceNumber(sequenceNumber++ & 0xFFFF);
                frame.setSsrc(ssrc);
                frame.setMarker(true);
            }
            codecReady = true;
            return frames;
        } catch (CodecException e) {
            log.warn(e.getMessage());
            return Collections.emptyList();
        }
    }

    public void close() {
        codec.close();
        decoders.values().forEach(CodecFormat::close);
    }
}
