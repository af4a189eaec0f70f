package com.norvanix.sdk.setting;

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
    public static final Setting<String> ALLOW_DOMAINS = string("allow_domains", "");
    public static final Setting<Boolean> HANDLER_ASYNC_DISCONNECT = bool("handler_async_disconnect", false);
    public static final Setting<Integer> CLIENT_TIMEOUT = integer("client_timeout", 30000);
    public static final Setting<Integer> CLIENT_TIMEOUT_CHECK_INTERVAL = integer("client_timeout_check_interval", 5000);
    public static final Setting<Boolean> CLIENT_LOG_FORCE_DEBUG = bool("client_log_force_debug", false);

    public static final Setting<Boolean> SFU_BRIDGE_ENABLED = bool("sfu_bridge_enabled", false);

    public static final Setting<String> NOTIFICATION_APNS_HOST = string("notification_apns_host", "api.sandbox.push.apple.com");
    public static final Setting<Integer> NOTIFICATION_APNS_PORT = integer("notification_apns_port", 443);
    public static final Setting<String> NOTIFICATION_APNS_KEY_PATH = string("notification_apns_key_path", "apns_key.p8");
    public static final Setting<String> NOTIFICATION_APNS_TEAM_ID = string("notification_apns_team_id", "");
    public static final Setting<String> NOTIFICATION_APNS_KEY_ID = string("notification_apns_key_id", "");

    /**
     * The port of the SIP peer stand-in that Server.main starts; 0 starts none.
     */
    public static final Setting<Integer> SIP_PEER_PORT = integer("sip_peer_port", 0);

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
