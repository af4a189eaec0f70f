package com.norvanix.sdk.setting;

import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Every setting of the server with its default. The names are the keys of the settings file.
 */
public class Settings {

    public static final Setting<String> WSS_KEYSTORE_FILE = string("wss_keystore_file", "wss.jks");
    public static final Setting<String> CLI_AUTH_SERVER_KEYS = string("cli_auth_server_keys", "ssh_server_keys");
    public static final Setting<String> CUSTOM_WATERMARK_FILENAME = string("custom_watermark_filename", "watermark.png");
    public static final Setting<String> ON_MULTIPLE_RECORD_HOOK_SCRIPT = string("on_multiple_record_hook_script", "");
    public static final Setting<String> ON_RECORD_HOOK_SCRIPT = string("on_record_hook_script", "");
    public static final Setting<String> CLI_AUTH_KEYS = string("cli_auth_keys", "authorized_keys");
    public static final Setting<String> SNAPSHOT_AUTO_DIR = string("snapshot_auto_dir", "snapshots");
    public static final Setting<String> MEDIA_DIR = string("media_dir", "media");

    public static final Setting<Integer> WS_PORT = integer("ws_port", 8080);
    public static final Setting<Integer> RTMP_PORT = integer("rtmp_port", 1935);
    public static final Setting<Integer> REST_PORT = integer("rest_port", 8081);
    public static final Setting<Integer> RTSP_PORT = integer("rtsp_port", 2554);
    /**
     * Whether RTMP pulls of one uri may run side by side under other local names.
     */
    public static final Setting<Boolean> RTMP_PULL_ALLOW_TO_REUSE_URI = bool("rtmp_pull_allow_to_reuse_uri", false);
    public static final Setting<String> ALLOW_DOMAINS = string("allow_domains", "");
    public static final Setting<Boolean> HANDLER_ASYNC_DISCONNECT = bool("handler_async_disconnect", false);
    public static final Setting<Integer> CLIENT_TIMEOUT = integer("client_timeout", 30000);
    public static final Setting<Integer> CLIENT_TIMEOUT_CHECK_INTERVAL = integer("client_timeout_check_interval", 5000);
    public static final Setting<Boolean> CLIENT_LOG_FORCE_DEBUG = bool("client_log_force_debug", false);

    public static final Setting<Boolean> SFU_BRIDGE_ENABLED = bool("sfu_bridge_enabled", false);
    /** Whether media handlers keep statistics of the frames they handle. */
    public static final Setting<Boolean> STATS = bool("stats", false);

    /** The address of the ICE host candidates (this machine's media address). */
    public static final Setting<String> IP_LOCAL = string("ip_local", "127.0.0.1");
    /** An IPv6 address that the ICE sockets also bind; empty for none. */
    public static final Setting<String> IP_V6 = string("ip_v6", "");
    public static final Setting<Boolean> ICE_UDP_NIO = bool("ice_udp_nio", true);
    /** The UDP ports of the WebRTC media endpoints. */
    public static final Setting<Integer> MEDIA_PORT_FROM = integer("media_port_from", 31000);
    public static final Setting<Integer> MEDIA_PORT_TO = integer("media_port_to", 32000);
    public static final Setting<Integer> VIDEO_BITSTREAM_NORMALIZER_CONSECUTIVE_TS_ERRORS_THRESHOLD = integer("video_bitstream_normalizer_consecutive_ts_errors_threshold", 10);
    public static final Setting<Boolean> ENABLE_FLIGHT_RECORDER_TEST = bool("enable_flight_recorder_test", false);
    /**
     * The max_dec_frame_buffering written into the SPS of key frames; negative leaves the SPS as is.
     */
    public static final Setting<Integer> H264_SPS_MAX_DEC_FRAME_BUFFERING = integer("h264_sps_max_dec_frame_buffering", -1);
    /**
     * The NAL unit types a normalized H.264 stream keeps, comma-separated; empty keeps 7,8,5,1,12.
     */
    public static final Setting<String> H264_ALLOWED_NAL_TYPES = string("h264_allowed_nal_types", "");

    /**
     * How far (ms) audio given to an encoder may stray from the time its buffered samples reach
     * before the buffer is dropped and timing starts again from the new audio.
     */
    public static final Setting<Integer> AAC_ENCODER_SYNC_DROP_THRESHOLD = integer("aac_encoder_sync_drop_threshold", 200);
    public static final Setting<Integer> RECORD_AUDIO_CODEC_SAMPLE_RATE = integer("record_audio_codec_sample_rate", 44100);
    public static final Setting<Integer> RECORD_AUDIO_CODEC_CHANNELS = integer("record_audio_codec_channels", 2);
    /**
     * Recording: where finished files go and where they are written until then; whether every
     * published stream is recorded; H.264 streams into .ts rather than .mp4.
     */
    public static final Setting<String> RECORD_DIR = string("record_dir", "records");
    public static final Setting<String> RECORD_TMP_DIR = string("record_tmp_dir", "records/tmp");
    public static final Setting<Boolean> RECORD_STREAMS = bool("record_streams", false);
    public static final Setting<Boolean> RECORD_H264_TO_TS = bool("record_h264_to_ts", false);
    /**
     * A recording goes on into a new file (from a key frame) once its file holds this many bytes of
     * media, or this many seconds; 0 for no limit.
     */
    public static final Setting<Integer> RECORD_ROTATION_SIZE = integer("record_rotation_size", 0);
    public static final Setting<Integer> RECORD_ROTATION_TIME = integer("record_rotation_time", 0);
    /**
     * The audio frames held back to be written in step with video; 0 writes audio at once.
     */
    public static final Setting<Integer> RECORD_AUDIO_BUFFER_MAX_SIZE = integer("record_audio_buffer_max_size", 100);
    /**
     * How often (ms) a stopping recorder looks whether its queue is written; how long (s) the
     * list of its files waits for that.
     */
    public static final Setting<Integer> RECORD_CLOSE_SCHEDULING_PERIOD = integer("record_close_scheduling_period", 100);
    public static final Setting<Integer> RECORD_STOP_TIMEOUT = integer("record_stop_timeout", 10);
    public static final Setting<Boolean> WEBM_JAVA_WRITER_ENABLE = bool("webm_java_writer_enable", true);
    /**
     * The directory of files holding several streams' tracks.
     */
    public static final Setting<String> MULTI_RECORD_DIR = string("multi_record_dir", "records");
    public static final Setting<TranscoderMode> DECODER_MODE = new Setting<>("decoder_mode", TranscoderMode.JNI, TranscoderMode::valueOf);
    public static final Setting<TranscoderMode> ENCODER_MODE = new Setting<>("encoder_mode", TranscoderMode.JNI, TranscoderMode::valueOf);
    /**
     * The H.264 decoder: FF (FFmpeg's) or OPENH264.
     */
    public static final Setting<String> DECODER_PRIOTIRY = string("decoder_priotiry", "FF");
    /**
     * The H.264 encoder wanted: FF or OPENH264; this build has one, OpenH264 through FFmpeg.
     */
    public static final Setting<String> ENCODER_PRIOTIRY = string("encoder_priotiry", "FF");
    /**
     * Whether decoded pictures reuse the buffers of released ones.
     */
    public static final Setting<Boolean> DECODER_BUFFER_POOL = bool("decoder_buffer_pool", false);
    public static final Setting<String> NOTIFICATION_APNS_HOST = string("notification_apns_host", ApnsClientBuilder.DEVELOPMENT_APNS_HOST);
    public static final Setting<Integer> NOTIFICATION_APNS_PORT = integer("notification_apns_port", ApnsClientBuilder.DEFAULT_APNS_PORT);
    public static final Setting<String> NOTIFICATION_APNS_KEY_PATH = string("notification_apns_key_path", "apns_key.p8");
    public static final Setting<String> NOTIFICATION_APNS_TEAM_ID = string("notification_apns_team_id", "");
    public static final Setting<String> NOTIFICATION_APNS_KEY_ID = string("notification_apns_key_id", "");

    /**
     * The port of the SIP peer stand-in that Server.main starts; 0 starts none.
     */
    public static final Setting<Integer> SIP_PEER_PORT = integer("sip_peer_port", 0);
    /**
     * The SIP peers (User-Agent or Server header values, comma-separated, or "all") whose calls get
     * generated audio while nothing is injected into them.
     */
    public static final Setting<String> GENERATE_AV_FOR_UA = string("generate_av_for_ua", "");

    public static final Setting<Boolean> HLS_SERVER_ENABLED = bool("hls_server_enabled", true);
    /**
     * Serves HLS with the netty 3 server (HTTP/1.1 on both ports) instead of the LL-HLS one (HTTP/2
     * over TLS); they take the same ports.
     */
    public static final Setting<Boolean> HLS_LEGACY_SERVER = bool("hls_legacy_server", false);
    /**
     * The addresses the HLS server listens on, comma-separated; all of this machine's by default.
     */
    public static final Setting<List<InetAddress>> HLS_ADDRESS = new Setting<>("hls_address",
            List.of(new InetSocketAddress(0).getAddress()),
            text -> Arrays.stream(text.split(",")).map(host -> new InetSocketAddress(host.trim(), 0).getAddress()).toList());
    public static final Setting<Integer> HLS_HTTP_PORT = integer("hls_http_port", 8082);
    public static final Setting<Integer> HLS_HTTPS_PORT = integer("hls_https_port", 8445);
    /**
     * The segments of each stream go to a folder of its name here; at start, those folders go.
     */
    public static final Setting<String> HLS_DIR = string("hls_dir", "hls");
    public static final Setting<Boolean> HLS_DISABLE_CLEANUP = bool("hls_disable_cleanup", false);
    /**
     * Where the preloader clips are laid out at start; playlists point at them under HLS_DIR.
     */
    public static final Setting<String> HLS_PRELOADER_DIR = string("hls_preloader_dir", "hls/.preloader");
    /**
     * Playlists list the preloader clips before the stream's own segments.
     */
    public static final Setting<Boolean> HLS_PRELOADER_ENABLED = bool("hls_preloader_enabled", false);
    public static final Setting<Boolean> HLS_LL_ENABLED = bool("hls_ll_enabled", false);
    public static final Setting<Boolean> HLS_STORE_SEGMENT_IN_MEMORY = bool("hls_store_segment_in_memory", false);
    public static final Setting<Boolean> HLS_ABR_ENABLED = bool("hls_abr_enabled", false);
    /**
     * Other files are served from HLS_STATIC_DIR (not under HLS_DIR, which is cleaned at start).
     */
    public static final Setting<Boolean> HLS_STATIC_ENABLED = bool("hls_static_enabled", false);
    public static final Setting<String> HLS_STATIC_DIR = string("hls_static_dir", "hls_static");
    /**
     * A playlist is served only with a token (query parameter CLIENT_ACL_PROPERTY_NAME) that the
     * manager's playHLS allows; its answer is kept HLS_AUTH_TOKEN_CACHE seconds.
     */
    public static final Setting<Boolean> HLS_AUTH_ENABLED = bool("hls_auth_enabled", false);
    public static final Setting<Integer> HLS_AUTH_TOKEN_CACHE = integer("hls_auth_token_cache", 10);
    public static final Setting<Boolean> HLS_ACAO_HEADER_DOMAIN_MASK = bool("hls_acao_header_domain_mask", false);
    public static final Setting<Integer> HLS_PLAYER_WIDTH = integer("hls_player_width", 0);
    public static final Setting<Integer> HLS_PLAYER_HEIGHT = integer("hls_player_height", 0);
    public static final Setting<Boolean> CDN_ENABLED = bool("cdn_enabled", false);
    public static final Setting<String> CLIENT_ACL_PROPERTY_NAME = string("client_acl_property_name", "aclAuth");
    public static final Setting<String> CLIENT_APPKEY_PROPERTY_NAME = string("client_appkey_property_name", "appKey");
    public static final Setting<Boolean> CASE_SENSITIVE_AUTH_MATCH = bool("case_sensitive_auth_match", false);

    static Setting<String> string(String name, String defaultValue) {
        return new Setting<>(name, defaultValue, text -> text);
    }

    static Setting<Integer> integer(String name, int defaultValue) {
        return new Setting<>(name, defaultValue, Integer::valueOf);
    }

    static Setting<Boolean> bool(String name, boolean defaultValue) {
        return new Setting<>(name, defaultValue, Boolean::valueOf);
    }
}
