package com.norvanix.server.client.handler.wcs4;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.output.ffmpeg.FFMuxer;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.utils.TimestampShifter;
import com.norvanix.server.client.IClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;

/**
 * MSE play: a player's H.264 and AAC frames go, without re-encoding, as fragmented MP4 (an init
 * segment, then a moof/mdat fragment from each key frame on) in binary frames over its client's
 * media transport: a second WebSocket that sent "connectMediaTransport" with the client's authToken.
 */
public class MSEPlayer extends FFMuxer implements FrameListener {

    public static final String PROVIDER = "MSE";
    public static final String CONNECT = "connectMediaTransport";

    private static final Logger log = LoggerFactory.getLogger(MSEPlayer.class);
    /**
     * The players waiting for or sending to a transport, by their client's authToken (its id).
     */
    private static final Map<String, MSEPlayer> players = new ConcurrentHashMap<>();

    private final String owner;
    private volatile IClient transport;
    private long base;

    private MSEPlayer(String owner) throws IOException {
        super("mp4", null, new TimestampShifter(0));
        this.owner = owner;
        av_dict_set(options, "movflags", "frag_keyframe+empty_moov+default_base_moof", 0);
    }

    /**
     * Makes the player of a client's subscribe session; its media waits for the transport.
     */
    public static boolean start(MediaSession session) {
        MSEPlayer player;
        try {
            player = new MSEPlayer(session.getOwner());
        } catch (IOException e) {
            return false;
        }
        players.put(player.owner, player);
        session.addListener(player);
        return true;
    }

    /**
     * Binds a media transport socket to the player of the client with this authToken.
     */
    public static void connect(IClient transport, Map<?, ?> data) {
        MSEPlayer player = data == null ? null : players.get(String.valueOf(data.get("authToken")));
        if (player == null) {
            transport.disconnect(1008, "No MSE stream");
            return;
        }
        player.transport = transport;
        log.info("MSE transport {} of {}", transport, player.owner);
    }

    /**
     * Starts the tracks with the session's SPS, PPS and AAC config at a key frame, its decoding
     * time 0, and sends what the muxer wrote: the init segment, then each fragment once complete.
     */
    @Override
    public synchronized void onFrame(MediaSession session, MediaFrame frame) {
        if (transport == null) {
            return;
        }
        if (video < 0) {
            if (frame.getFrameType() != FrameType.videoFrameKey || session.getSps() == null) {
                return;
            }
            addVideo(0, 0);
            CodecFormat codec = session.getAudioCodec();
            if (session.getAudioConfig() != null) {
                addAudio(codec.getName(), codec.getSampleRate(), codec.getChannels(), session.getAudioConfig());
            }
            base = frame.getSyncTime();
            shifter.shift(base, 1000);
        }
        try {
            if (frame instanceof H264Frame) {
                writeVideo(session.withParameterSets((H264Frame) frame), null);
            } else if (audio >= 0 && frame.getSyncTime() >= base) {
                write(audio, frame.getData(false), frame.getSyncTime(), frame.getSyncTime(), 1000, true);
            }
            send(takeBytes(false));
        } catch (IOException e) {
            log.warn("MSE play of {}: {}", owner, e.getMessage());
        }
    }

    private void send(byte[] data) {
        if (data.length > 0) {
            transport.binaryCall(data);
        }
    }

    /**
     * Ends the play: the last fragment goes out and the transport closes.
     */
    @Override
    public synchronized void onStop(MediaSession session) {
        players.remove(owner, this);
        if (video >= 0) {
            send(takeBytes(true));
        }
        try {
            close();
        } catch (IOException e) {
            log.warn("MSE play of {}: {}", owner, e.getMessage());
        }
        if (transport != null) {
            transport.disconnect(1000, "Stopped");
        }
    }
}
