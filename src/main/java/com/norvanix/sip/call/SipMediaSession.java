/*
 * Runs the RTP side of a SIP call. getLocalSdp offers the session's port. Once the answer arrives,
 * setRemoteSdp sets the destination, codec and sender, and may start an AudioGenerator. Audio from
 * an injected stream, a WAV sound or the generator passes through send and packetize into 160-byte
 * packets, while sendDtmf interleaves event packets. All packets share one sequence counter,
 * timestamp and SSRC under the session's lock. One injection runs at a time, generated audio is
 * dropped while one does, and close stops everything and closes the socket.
 */
package com.norvanix.sip.call;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.decoder.AudioPacketDecoder;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.generator.AudioGenerator;
import com.norvanix.media.rtp.sender.audio.RtpPayloadTypes;
import com.norvanix.media.rtp.sender.audio.RtpSender;
import com.norvanix.media.rtp.sender.audio.RtpSenderFactory;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media of a SIP call: G.711 audio (PCMU, PCMA) and telephone events over RTP on a UDP port
 * of the call's local address. Audio sent to the callee (an injected stream or sound, or generated
 * audio) is encoded to the answer's codec and leaves in 20 ms packets; events share its sequence,
 * timestamps and SSRC.
 */
public class SipMediaSession {

    private static final Logger log = LoggerFactory.getLogger(SipMediaSession.class);
    /**
     * A character's index is its RFC 2833 event code: '0'-'9' are 0-9, '*' is 10, '#' is 11 and
     * 'A'-'D' are 12-15, matching the offered fmtp range 0-15.
     */
    private static final String DTMF_EVENTS = "0123456789*#ABCD";
    /**
     * 20 ms at 8000 Hz. Since G.711 takes one byte per sample, this is also the payload size in
     * bytes and the timestamp step per packet.
     */
    private static final int PACKET_SAMPLES = 160;
    private final String address;
    private final DatagramSocket socket;
    /**
     * The SSRC, the first sequence number and the first timestamp are random for each session.
     */
    private final int ssrc = ThreadLocalRandom.current().nextInt();
    private int sequence = ThreadLocalRandom.current().nextInt(0x10000);
    private int timestamp = ThreadLocalRandom.current().nextInt();
    /**
     * Stays null until setRemoteSdp has parsed the answer.
     */
    private volatile InetSocketAddress remote;
    /**
     * Payload type of telephone events: 101 as offered, unless the answer's rtpmap names another.
     */
    private volatile int eventType = 101;
    private CodecFormat codec;
    /**
     * Null before the answer and after close; send drops audio while it is null.
     */
    private RtpSender sender;
    private AudioGenerator generator;
    /**
     * Encoded audio not yet a whole packet.
     */
    private byte[] pending = new byte[0];
    /**
     * The current stream injection, or null; StreamInjection.stop clears it.
     */
    private volatile StreamInjection stream;
    /**
     * The clock of the current sound injection, or null; a clock's task stops itself once this no
     * longer points to it.
     */
    private volatile ScheduledExecutorService sound;

    SipMediaSession(String address) throws IOException {
        this.address = address;
        // Port 0 lets the system pick a free UDP port on the given address, and getLocalSdp
        // advertises that port.
        socket = new DatagramSocket(0, InetAddress.getByName(address));
    }

    String getLocalSdp() {
        // The o= session id is the SSRC masked to a non-negative value. The m= line offers PCMU
        // (0), PCMA (8) and events (101) on the socket's port.
        return "v=0\r\no=- " + (ssrc & 0x7fffffff) + " 1 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address
                + "\r\nt=0 0\r\nm=audio " + socket.getLocalPort() + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\na=sendrecv\r\n";
    }

    /**
     * Takes the answer's audio address, port, codec (its first format) and telephone-event payload
     * type; a peer that GENERATE_AV_FOR_UA names gets generated audio while nothing is injected.
     */
    synchronized void setRemoteSdp(String sdp, String userAgent) {
        String host = null;
        int port = 0;
        // Later lines override earlier ones, so a media-level c= line that follows the
        // session-level one wins.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                host = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                // For "m=audio 40000 RTP/AVP 8 101" the port is 40000, and the codec comes from
                // payload type 8, the first format listed.
                port = Integer.parseInt(line.split(" ")[1]);
                codec = RtpPayloadTypes.getCodec(Integer.parseInt(line.split(" ")[3].trim()));
            } else if (line.startsWith("a=rtpmap:") && line.contains("telephone-event")) {
                // For "a=rtpmap:96 telephone-event/8000", the text between the nine-character
                // prefix and the first space, "96", becomes the event type.
                eventType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
            }
        }
        remote = new InetSocketAddress(host, port);
        sender = RtpSenderFactory.create(null, codec);
        String generate = Settings.GENERATE_AV_FOR_UA.getValue();
        // The setting is "all" or a comma-separated list, and spaces around commas are dropped. So
        // "a, b" matches the user agents a and b exactly.
        if ("all".equals(generate) || Arrays.asList(generate.split(" *, *")).contains(userAgent)) {
            generator = new AudioGenerator(new MediaClient() {
            }, this::generated, codec);
            generator.start();
        }
    }

    /**
     * Sends each digit as an RFC 2833 event of 100 ms: five updates 20 ms apart, then three end packets.
     */
    void sendDtmf(String digits) throws IOException, InterruptedException {
        for (char digit : digits.toCharArray()) {
            // Lowercase a-d map like A-D. A character outside the table throws, after any earlier
            // digits have already been sent.
            int event = DTMF_EVENTS.indexOf(Character.toUpperCase(digit));
            if (event < 0) {
                throw new IllegalArgumentException("Not a DTMF digit: " + digit);
            }
            long start;
            // Reserves 800 timestamp units (100 ms) for the event under the lock, so audio sent
            // meanwhile is stamped after it.
            synchronized (this) {
                start = timestamp;
                timestamp += 5 * PACKET_SAMPLES;
            }
            // Packets 1 to 5 carry durations 160 to 800 (for i=3 it is 480, or 60 ms). Packets 6
            // to 8 repeat 800 with the end bit 0x80 set beside volume 10. Only the first packet
            // has the marker.
            for (int i = 1; i <= 8; i++) {
                int duration = Math.min(i, 5) * PACKET_SAMPLES;
                send(eventType, i == 1, start, new byte[] {(byte) event, (byte) (i > 5 ? 0x8a : 0x0a), (byte) (duration >> 8), (byte) duration});
                // The sleep runs outside the lock, so audio packets can go out between event
                // packets.
                Thread.sleep(20);
            }
        }
    }

    /**
     * The published stream's audio, in the call's codec, becomes the audio sent to the callee
     * until the stream ends or something else is injected.
     */
    public void injectStream(String streamName) {
        MediaSession publisher = MediaSessionRegistry.getInstance().getByStreamName(streamName);
        // Fails before touching the current injection if no session has this stream name.
        if (publisher == null) {
            throw new IllegalArgumentException("No stream " + streamName);
        }
        // Stops the previous injection first, so only one source feeds the call.
        stopInjection();
        stream = new StreamInjection(publisher);
        publisher.addListener(stream);
    }

    public boolean isStreamInjecting() {
        return stream != null;
    }

    /**
     * The WAV file of the media dir, in the call's codec, becomes the audio sent to the callee
     * in real time until it ends or something else is injected.
     */
    public void injectSound(String fileName) throws IOException {
        AudioInputStream pcm;
        try {
            AudioInputStream wav = AudioSystem.getAudioInputStream(new File(Config.getFullPath(fileName, Settings.MEDIA_DIR.getValue())));
            AudioFormat format = wav.getFormat();
            // Keeps the file's sample rate and channel count, changing only the sample format to
            // 16-bit signed little-endian PCM.
            pcm = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), wav);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Not a WAV file: " + fileName, e);
        }
        int rate = (int) pcm.getFormat().getSampleRate();
        int channels = pcm.getFormat().getChannels();
        // Holds 20 ms of PCM: rate/50 frames of 2 bytes per channel. For example, 8000 Hz mono
        // gives 320 bytes and 44100 Hz stereo gives 3528.
        byte[] chunk = new byte[rate / 50 * 2 * channels];
        // This clears sound before the new clock is stored, so an earlier clock's task sees itself
        // replaced and stops.
        stopInjection();
        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
        sound = clock;
        clock.scheduleAtFixedRate(() -> {
            try {
                // A replaced clock reads nothing, which takes the end branch below and shuts it
                // down.
                int read = sound == clock ? pcm.readNBytes(chunk, 0, chunk.length) : 0;
                if (read > 0) {
                    send(Arrays.copyOf(chunk, read), rate, channels);
                }
                // A short read means the file ended or the clock was replaced; a partial last
                // chunk has still been sent above.
                if (read < chunk.length) {
                    // Clears sound only if no newer injection has taken its place.
                    if (sound == clock) {
                        sound = null;
                    }
                    clock.shutdown();
                    pcm.close();
                }
            } catch (IOException e) {
                // A read error is logged, and the schedule keeps running.
                log.warn("Can not read sound " + fileName, e);
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    public boolean isSoundInjecting() {
        return sound != null;
    }

    private void stopInjection() {
        if (stream != null) {
            stream.stop();
        }
        sound = null;
    }

    private void generated(List<ChannelData> frames) {
        // Generator audio is used only when nothing is injected.
        if (stream == null && sound == null) {
            for (ChannelData frame : frames) {
                packetize(frame.getPayload());
            }
        }
    }

    /**
     * Encodes PCM of the given rate and channels for the callee.
     */
    private synchronized void send(byte[] pcm, int rate, int channels) {
        if (sender != null) {
            for (ChannelData frame : sender.sendFrame(pcm, rate, channels, 0, -1)) {
                packetize(frame.getPayload());
            }
        }
    }

    /**
     * Sends the whole packets of the encoded audio now pending.
     */
    private synchronized void packetize(byte[] encoded) {
        pending = Arrays.copyOf(pending, pending.length + encoded.length);
        System.arraycopy(encoded, 0, pending, pending.length - encoded.length, encoded.length);
        // Sends 160-byte slices while enough bytes wait, stepping the timestamp by 160 each time.
        // For example, 100 pending plus 250 new bytes makes two packets and leaves 30.
        for (; pending.length >= PACKET_SAMPLES; timestamp += PACKET_SAMPLES) {
            try {
                send(codec.getPt(), false, timestamp, Arrays.copyOf(pending, PACKET_SAMPLES));
            } catch (IOException e) {
                // A failed packet is only logged; its bytes are still consumed and the timestamp
                // still advances.
                log.warn("Can not send audio to {}: {}", remote, e.getMessage());
            }
            pending = Arrays.copyOfRange(pending, PACKET_SAMPLES, pending.length);
        }
    }

    private synchronized void send(int payloadType, boolean marker, long rtpTimestamp, byte[] payload) throws IOException {
        RtpPacket packet = new RtpPacket();
        packet.setPayloadType(payloadType);
        packet.setMarker(marker);
        // The counter keeps growing, but the header takes its low 16 bits, so 65535 is followed by
        // 0.
        packet.setSequenceNumber(sequence++ & 0xFFFF);
        packet.setRtpTimestamp(rtpTimestamp);
        packet.setSsrc(ssrc);
        packet.setPayload(payload);
        byte[] bytes = packet.toBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, remote));
    }

    void close() {
        stopInjection();
        if (generator != null) {
            generator.shutdown();
        }
        // Under the session lock, no send runs while the sender and socket close. With the sender
        // nulled, later audio is dropped.
        synchronized (this) {
            if (sender != null) {
                sender.close();
            }
            sender = null;
            socket.close();
        }
    }

    /**
     * A published stream's audio decoded for the call, until stopped.
     */
    private class StreamInjection implements FrameListener {

        private final MediaSession publisher;
        /**
         * Decodes the publisher's audio to PCM; stop closes it.
         */
        private final AudioPacketDecoder decoder = new AudioPacketDecoder();
        /**
         * Guarded by this object's lock, as onFrame is, so no frame is decoded after the decoder
         * has closed.
         */
        private boolean stopped;

        StreamInjection(MediaSession publisher) {
            this.publisher = publisher;
        }

        @Override
        public synchronized void onFrame(MediaSession session, MediaFrame frame) {
            // Non-audio frames are ignored, and each audio frame is decoded with its own codec.
            if (!stopped && frame instanceof AudioFrame) {
                CodecFormat audio = ((AudioFrame) frame).getCodec();
                byte[] pcm = decoder.decode(new AudioChunk(audio, frame.getData(false), frame.getTimestamp(), frame.getSequence()));
                // When the decoder yields no PCM for a frame, nothing is sent.
                if (pcm != null) {
                    send(pcm, audio.getSampleRate(), audio.getChannels());
                }
            }
        }

        @Override
        public void onStop(MediaSession session) {
            // When the publisher stops, the injection ends and generated audio can resume.
            stop();
        }

        synchronized void stop() {
            stopped = true;
            publisher.removeListener(this);
            decoder.close();
            // A newer injection may already be current, so the field is cleared only if it still
            // points here.
            if (stream == this) {
                stream = null;
            }
        }
    }
}
