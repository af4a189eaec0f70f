/*
 * Stands in for a Netty channel so that an RTP sender can write packets straight into an FFmpeg
 * decoder and have the outcome counted. Each write casts the object to an RtpPacket, routes it to
 * a depacketizer kept per SSRC, then drains every completed frame, decoding each and counting
 * frames received and frames decoded. close releases the decoder, and the counters are read
 * afterwards through the getters. The other Channel methods do nothing and return null, false,
 * zero, or true for isOpen.
 */
package com.norvanix.playback.test;

import com.norvanix.common.data.ChannelData;
import com.norvanix.media.codec.common.CodecContext;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.depacketizer.Depacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFDecoderFactory;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.packet.RtpPacket;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelConfig;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils which provides a way to fake netty channel used for FFDecoder
 */
public class DecodingCountChannel implements Channel {
    /**
     * Counts frames the depacketizers produced; decodedFrames counts the subset for which the
     * decoder returned a result. Both are plain fields written only by the thread that calls
     * write.
     */
    private long receivedFrames = 0;
    private long decodedFrames = 0;

    private final FFDecoder decoder;
    /**
     * Keyed by the SSRC cast to int; entries are created on the first packet of each SSRC and
     * never removed.
     */
    private final Map<Integer, Depacketizer> depacketizers = new HashMap<>();
    private static final Logger log = LoggerFactory.getLogger("ChannelDecoderCounter");

    public DecodingCountChannel(DecoderConfig decoderConfig) {
        // The decoder is created here and stays open until close is called.
        this.decoder = FFDecoderFactory.createDecoder(decoderConfig, TranscoderMode.JNI);
    }

    @Override
    public ChannelFuture write(Object object) {
        // Any object that is not an RtpPacket throws ClassCastException here.
        RtpPacket rtpPacket = (RtpPacket) object;
        long ssrc = rtpPacket.getSsrc();
        // One depacketizer per SSRC keeps fragments of interleaved streams apart; the 32-bit SSRC
        // is cast to int the same way for put and get.
        if (!depacketizers.containsKey((int) ssrc)) {
            depacketizers.put((int) ssrc, new Depacketizer(new CodecContext(), new MockMediaClient("PcapTest")));
        }
        Depacketizer depacketizer = depacketizers.get((int) ssrc);
        // Each packet is pushed, then every frame it completed is counted.
        feedPacket(depacketizer, rtpPacket);
        drainFrames(depacketizer);
        // Returns null rather than a future, so the caller cannot wait on the write.
        return null;
    }

    private void feedPacket(Depacketizer depacketizer, RtpPacket rtpPacket) {
        depacketizer.push(ChannelData.wrap(rtpPacket.getPayload()));
    }

    /**
     * Polls one frame, counts and decodes it, then recurses until poll yields null, so one packet
     * can release several frames. If poll throws, the error is logged, frame stays null and
     * draining stops for this packet.
     */
    private void drainFrames(Depacketizer depacketizer) {
        MediaFrame frame = null;
        try {
            frame = depacketizer.poll();
        } catch (Exception e) {
            log.error("exception during processing depaketizer", e);
        }
        if (frame != null) {
            receivedFrames++;
            if (decodeFrame(frame)) {
                decodedFrames++;
            }
            drainFrames(depacketizer);
        }
    }

    private boolean decodeFrame(MediaFrame frame) {
        DecoderResult result = null;
        try {
            // A TranscoderException is logged with the frame timestamp and leaves result null, so
            // that frame counts as received but not decoded.
            result = decoder.decode(frame.getData(true), frame.getPresentationTime(), frame.getTimestamp(), frame.getFlags(), frame.getDuration(), frame.getCodecData());
        } catch (TranscoderException e) {
            log.error("exception during decoding frame:" + frame.getTimestamp(), e);
        }
        if (result != null) {
            // Releases the reference held on the decoder result; for the counters only whether it
            // was non-null matters.
            result.decrementRef();
        }
        return result != null;
    }

    @Override
    public Integer getId() {
        return null;
    }

    @Override
    public ChannelFactory getFactory() {
        return null;
    }

    @Override
    public Channel getParent() {
        return null;
    }

    @Override
    public ChannelConfig getConfig() {
        return null;
    }

    @Override
    public ChannelPipeline getPipeline() {
        return null;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public boolean isBound() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return null;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return null;
    }

    @Override
    public ChannelFuture write(Object o, SocketAddress socketAddress) {
        return null;
    }

    @Override
    public ChannelFuture bind(SocketAddress socketAddress) {
        return null;
    }

    @Override
    public ChannelFuture connect(SocketAddress socketAddress) {
        return null;
    }

    @Override
    public ChannelFuture disconnect() {
        return null;
    }

    @Override
    public ChannelFuture unbind() {
        return null;
    }

    @Override
    public ChannelFuture close() {
        // Closing the decoder here means close belongs after the last write, as PcapStreamTest
        // does after joining the serving thread.
        decoder.close();
        return null;
    }

    @Override
    public ChannelFuture getCloseFuture() {
        return null;
    }

    @Override
    public int getInterestOps() {
        return 0;
    }

    @Override
    public boolean isReadable() {
        return false;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public ChannelFuture setInterestOps(int i) {
        return null;
    }

    @Override
    public ChannelFuture setReadable(boolean b) {
        return null;
    }

    @Override
    public Object getAttachment() {
        return null;
    }

    @Override
    public void setAttachment(Object o) {

    }

    @Override
    public int compareTo(Channel o) {
        return 0;
    }

    /**
     * When read after joining the thread that called write, Thread.join guarantees the final count
     * is visible.
     */
    public long getReceivedFrames() {
        return receivedFrames;
    }

    public long getDecodedFrames() {
        return decodedFrames;
    }
}
