package com.norvanix.server.client.handler.wcs4;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.video.params.SeqParamSet;
import com.norvanix.media.rtp.frame.video.params.SpsCodec;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.server.client.IClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.Write_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * MSE play: a player's H.264 and AAC frames go, without re-encoding, as fragmented MP4 (an init
 * segment, then a moof/mdat fragment from each key frame on) in binary frames over its client's
 * media transport: a second WebSocket that sent "connectMediaTransport" with the client's authToken.
 */
public class MSEPlayer implements FrameListener {

    public static final String PROVIDER = "MSE";
    public static final String CONNECT = "connectMediaTransport";

    private static final Logger log = LoggerFactory.getLogger(MSEPlayer.class);
    private static final int BUFFER_SIZE = 32768;
    /**
     * The players waiting for or sending to a transport, by their client's authToken (its id).
     */
    private static final Map<String, MSEPlayer> players = new ConcurrentHashMap<>();
    private static final Map<Long, MSEPlayer> byOpaque = new ConcurrentHashMap<>();
    /**
     * The muxers' write callback, one for all (native callbacks are few).
     */
    private static final Write_packet_Pointer_BytePointer_int WRITE = new Write_packet_Pointer_BytePointer_int() {
        @Override
        public int call(Pointer opaque, BytePointer buf, int size) {
            byte[] data = new byte[size];
            buf.get(data);
            byOpaque.get(opaque.address()).transport.binaryCall(data);
            return size;
        }
    };

    private final String owner;
    private final BytePointer opaque = new BytePointer(1);
    private volatile IClient transport;
    private AVFormatContext muxer;
    private AVPacket packet;
    private int audioIndex = -1;
    private long base;

    private MSEPlayer(String owner) {
        this.owner = owner;
    }

    /**
     * Makes the player of a client's subscribe session; its media waits for the transport.
     */
    public static boolean start(MediaSession session) {
        MSEPlayer player = new MSEPlayer(session.getOwner());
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

    @Override
    public synchronized void onFrame(MediaSession session, MediaFrame frame) {
        if (transport == null) {
            return;
        }
        boolean video = frame instanceof H264Frame;
        if (muxer == null) {
            if (!video || frame.getFrameType() != FrameType.videoFrameKey || session.getSps() == null) {
                return;
            }
            open(session);
            base = frame.getSyncTime();
        }
        if (!video && (audioIndex < 0 || frame.getSyncTime() < base)) {
            return;
        }
        byte[] data = frame.getData(video);
        av_new_packet(packet, data.length);
        packet.data().put(data);
        packet.stream_index(video ? 0 : audioIndex);
        packet.dts(frame.getSyncTime() - base);
        packet.pts(video ? frame.getTimestamp() / 90 - base : packet.dts());
        packet.flags(!video || frame.getFrameType() == FrameType.videoFrameKey ? AV_PKT_FLAG_KEY : 0);
        av_packet_rescale_ts(packet, av_make_q(1, 1000), muxer.streams(packet.stream_index()).time_base());
        av_write_frame(muxer, packet);
        av_packet_unref(packet);
    }

    /**
     * Starts the muxer with the session's SPS, PPS and AAC config, and sends the init segment.
     */
    private void open(MediaSession session) {
        muxer = new AVFormatContext(null);
        avformat_alloc_output_context2(muxer, null, "mp4", null);
        SeqParamSet sps = SpsCodec.parse(session.getSps());
        AVCodecParameters video = avformat_new_stream(muxer, null).codecpar();
        video.codec_type(AVMEDIA_TYPE_VIDEO);
        video.codec_id(AV_CODEC_ID_H264);
        video.width((sps.picWidthInMbsMinus1 + 1) * 16 - 2 * (sps.frameCropLeftOffset + sps.frameCropRightOffset));
        video.height((2 - sps.frameMbsOnlyFlag) * (sps.picHeightInMapUnitsMinus1 + 1) * 16
                - 2 * (sps.frameCropTopOffset + sps.frameCropBottomOffset));
        byte[] pps = session.getPps();
        byte[] config = new byte[8 + session.getSps().length + pps.length];
        config[3] = 1;
        System.arraycopy(session.getSps(), 0, config, 4, session.getSps().length);
        config[7 + session.getSps().length] = 1;
        System.arraycopy(pps, 0, config, 8 + session.getSps().length, pps.length);
        extradata(video, config);
        CodecFormat codec = session.getAudioCodec();
        if (session.getAudioConfig() != null) {
            AVCodecParameters audio = avformat_new_stream(muxer, null).codecpar();
            audio.codec_type(AVMEDIA_TYPE_AUDIO);
            audio.codec_id(AV_CODEC_ID_AAC);
            audio.sample_rate(codec.getSampleRate());
            av_channel_layout_default(audio.ch_layout(), codec.getChannels());
            extradata(audio, session.getAudioConfig());
            audioIndex = 1;
        }
        byOpaque.put(opaque.address(), this);
        muxer.pb(avio_alloc_context(new BytePointer(av_malloc(BUFFER_SIZE)), BUFFER_SIZE, 1, opaque, null, WRITE, null));
        AVDictionary options = new AVDictionary(null);
        av_dict_set(options, "movflags", "frag_keyframe+empty_moov+default_base_moof", 0);
        avformat_write_header(muxer, options);
        av_dict_free(options);
        packet = av_packet_alloc();
    }

    private static void extradata(AVCodecParameters parameters, byte[] data) {
        BytePointer extradata = new BytePointer(av_mallocz(data.length + AV_INPUT_BUFFER_PADDING_SIZE));
        extradata.put(data);
        parameters.extradata(extradata);
        parameters.extradata_size(data.length);
    }

    /**
     * Ends the play: the last fragment goes out and the transport closes.
     */
    @Override
    public synchronized void onStop(MediaSession session) {
        players.remove(owner, this);
        if (muxer != null) {
            av_write_trailer(muxer);
            AVIOContext io = muxer.pb();
            av_free(io.buffer());
            avio_context_free(io);
            avformat_free_context(muxer);
            av_packet_free(packet);
            byOpaque.remove(opaque.address());
            muxer = null;
        }
        opaque.close();
        if (transport != null) {
            transport.disconnect(1000, "Stopped");
        }
    }
}
