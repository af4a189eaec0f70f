/*
 * Command-line entry point for offline MP4 mixing. Arguments of a media path plus
 * "--show-tracks-info" print the file's track info and exit. Any other arguments go to mix, which
 * initialises the server, checks the licence and reads a YAML config into OfflineMixerAgentFilter.
 * mix then forces H264 video, optionally builds a callback and RecordReport from three extra
 * arguments, and runs Mp4MultipleStreamProcessor threaded or single-threaded. Any exception is
 * logged and ends the process with exit code 1.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ServerBootstrap;
import com.norvanix.server.Server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class OfflineMP4Mixer {

    private static final Logger log = LoggerFactory.getLogger("OfflineMP4Mixer");

    public static void main(String[] args) {
        try {
            // A two-argument call counts as a track-info request only when the second argument is
            // exactly the flag. Otherwise that argument is taken as the config path.
            if(args.length == 2 && Objects.equals(args[1], "--show-tracks-info")) {
                showTracksInfo(args);
            } else {
                mix(args);
            }
        } catch (Exception e) {
            log.error("Failed to start Mp4MultipleStreamProcessor", e);
            System.exit(1);
        }
    }

    /**
     * The YAML is first loaded as a generic object tree, and Jackson then maps it onto the filter.
     * Unknown keys are ignored, and annotations are switched off so binding goes by bean property
     * names.
     */
    private static OfflineMixerAgentFilter readMixerConfig(String configPath) throws IOException {
        Object loadedData;
        try (InputStream input = new FileInputStream(configPath)) {
            Yaml yaml = new Yaml();
            loadedData = yaml.load(input);
        }
        ObjectMapper om = new ObjectMapper();
        om.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
        return om.convertValue(loadedData, OfflineMixerAgentFilter.class);
    }

    private static void mix(String[] args) throws Exception {
        Thread.currentThread().setName("OfflineMP4Mixer");
        ServerBootstrap.init();
        SettingsLoader.init();
        Server.licenseManager.check();

        // Valid forms are "media config" and "media config diagnosticCode taskId tag".
        if (args.length != 2 && args.length != 5) throw new Exception("Bad args number! Expected 2 or 5 arguments, received " + args.length);
        String mediaFilePath = args[0];
        String configPath = args[1];

        OfflineMixerAgentFilter mixerConfig;
        try {
            mixerConfig = readMixerConfig(configPath);
        } catch (Exception e) {
            log.warn("Error in reading mixerConfig, load defaults", e);
            mixerConfig = new OfflineMixerAgentFilter();
        }

        // The comparison is case-sensitive, so "h264" is also logged and replaced with "H264".
        if(!mixerConfig.getVideoOutputCodec().equals("H264")) {
            log.warn("Video output codec for mixer set to: " + mixerConfig.getVideoOutputCodec() + " but the output will be encoded with H264");
            mixerConfig.setVideoOutputCodec("H264");
        }

        OfflineMixerCallback callback = null;
        RecordReport result = null;
        // The three extra arguments are parsed only when a callback URL is configured. A
        // non-numeric code or task id throws NumberFormatException, which main turns into exit
        // code 1.
        if(args.length > 2 && mixerConfig.getCallbackUrl() != null) {
            long diagnosticCode = Long.parseLong(args[2]);
            long taskId = Long.parseLong(args[3]);
            String tag = args[4];
            result = new RecordReport(diagnosticCode, taskId,
                    mediaFilePath, tag);
            callback = new OfflineMixerCallback(mixerConfig.getCallbackUrl());
        } else {
            log.warn("Missing callback message parameters or CallbackUrl. " +
                    "POST message will not be sent after offlineMixer closing");
        }
        Mp4MultipleStreamProcessor processor = new Mp4MultipleStreamProcessor(mixerConfig, mediaFilePath, callback, result, true);
        if(mixerConfig.isMultithreading()) {
            processor.processWithThreads();
        } else {
            processor.process();
        }
    }

    private static void showTracksInfo(String[] args) throws Exception {
        Thread.currentThread().setName("OfflineMP4Mixer");
        ServerBootstrap.init();
        Server.licenseManager.check();

        if (args.length != 2) throw new Exception("Bad args number! Expected 2 arguments for tracks info, received " + args.length);
        String mediaFilePath = args[0];

        // Output is printed without a trailing newline, and the process exits with code 0
        // immediately.
        System.out.print(Mp4MultipleStreamProcessor.getTracksInfoInString(mediaFilePath));
        System.exit(0);
    }
    
    
}
