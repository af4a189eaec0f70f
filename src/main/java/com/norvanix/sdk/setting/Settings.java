package com.norvanix.sdk.setting;

import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;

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

    public static final Setting<Integer> WS_PORT = integer("ws_port", 8080);
    public static final Setting<Integer> RTMP_PORT = integer("rtmp_port", 1935);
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
