/*
 * Holds sample SDP offers as string constants and turns such text into a javax.sdp
 * SessionDescription with the NIST factory. Each constant is assembled once, at class
 * initialization, by joining its lines with CRLF, so every caller shares the same string. A test
 * takes a sample either through its constant or, for the WebRTC and Flash kinds, by name through
 * getSdp, and can then hand the text to parse. Parsing needs no setup beforehand, and no state is
 * shared between calls, since each parse makes its own factory.
 */
package com.norvanix.sdp.test;

import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

import org.opentelecoms.javax.sdp.NistSdpFactory;

/**
 * Sample offers of the SDP tests: browser WebRTC, Flash and RTSP publishers.
 */
public class SdpSamples {

    /**
     * A WebRTC publisher whose audio has no codec the server takes (iSAC, G.722, CN, DTMF only).
     */
    public static final String MISSING_AUDIO_SDP = lines(
            "v=0",
            "o=- 4611731400430051336 2 IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE 0 1",
            "m=audio 9 UDP/TLS/RTP/SAVPF 103 9 13 126",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:Kx4q",
            "a=ice-pwd:8ZC7t2y0RPYnJvkDKrdUh3Wb",
            "a=fingerprint:sha-256 3C:4A:AA:8B:6F:3D:5E:93:27:61:6D:36:2B:C4:7E:12:62:8A:59:3F:25:6B:1E:1C:0C:B9:D4:13:A5:69:01:22",
            "a=setup:actpass",
            "a=mid:0",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:103 ISAC/16000",
            "a=rtpmap:9 G722/8000",
            "a=rtpmap:13 CN/8000",
            "a=rtpmap:126 telephone-event/8000",
            "a=ssrc:2345678901 cname:n1dLm1QvYZ4CbGQB",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:Kx4q",
            "a=ice-pwd:8ZC7t2y0RPYnJvkDKrdUh3Wb",
            "a=fingerprint:sha-256 3C:4A:AA:8B:6F:3D:5E:93:27:61:6D:36:2B:C4:7E:12:62:8A:59:3F:25:6B:1E:1C:0C:B9:D4:13:A5:69:01:22",
            "a=setup:actpass",
            "a=mid:1",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:96 VP8/90000",
            "a=rtcp-fb:96 nack pli",
            "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96",
            "a=ssrc:3456789012 cname:n1dLm1QvYZ4CbGQB");

    /**
     * A Chrome publisher: bundled audio and video with Opus, G.711, H.264 in two profiles, VP8 and
     * their retransmission formats.
     */
    public static final String WEBRTC_PUBLISH_SDP = lines(
            "v=0",
            "o=- 1851283372637473254 2 IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE 0 1",
            "a=msid-semantic: WMS 6tLX0nqIg1",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 63 103 9 0 8 13 110 126",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:Vz2e",
            "a=ice-pwd:fZc0TVr3BoQ6d8A1nLWx4mkE",
            "a=ice-options:trickle",
            "a=fingerprint:sha-256 9B:0D:4E:07:71:A2:35:C8:E2:58:12:6A:34:0C:98:1F:AE:26:41:7B:5D:03:C1:92:F4:E8:B7:6D:1A:50:C3:84",
            "a=setup:actpass",
            "a=mid:0",
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level",
            "a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01",
            "a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:mid",
            "a=sendonly",
            "a=msid:6tLX0nqIg1 7a1c2f0e-3b9d-4e55-8c7e-1f2a3b4c5d6e",
            "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
            "a=rtcp-fb:111 transport-cc",
            "a=fmtp:111 minptime=10;useinbandfec=1",
            "a=rtpmap:63 red/48000/2",
            "a=fmtp:63 111/111",
            "a=rtpmap:103 ISAC/16000",
            "a=rtpmap:9 G722/8000",
            "a=rtpmap:0 PCMU/8000",
            "a=rtpmap:8 PCMA/8000",
            "a=rtpmap:13 CN/8000",
            "a=rtpmap:110 telephone-event/48000",
            "a=rtpmap:126 telephone-event/8000",
            "a=ssrc:1434563921 cname:QbX0m7yO8fLr2Tk1",
            "a=ssrc:1434563921 msid:6tLX0nqIg1 7a1c2f0e-3b9d-4e55-8c7e-1f2a3b4c5d6e",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103 127 125",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:Vz2e",
            "a=ice-pwd:fZc0TVr3BoQ6d8A1nLWx4mkE",
            "a=ice-options:trickle",
            "a=fingerprint:sha-256 9B:0D:4E:07:71:A2:35:C8:E2:58:12:6A:34:0C:98:1F:AE:26:41:7B:5D:03:C1:92:F4:E8:B7:6D:1A:50:C3:84",
            "a=setup:actpass",
            "a=mid:1",
            "a=extmap:14 urn:ietf:params:toffset",
            "a=extmap:2 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time",
            "a=extmap:13 urn:3gpp:video-orientation",
            "a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01",
            "a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:mid",
            "a=sendonly",
            "a=msid:6tLX0nqIg1 0d5c0b3e-6a2f-4f1b-9e8d-2c3b4a5f6e7d",
            "a=rtcp-mux",
            "a=rtcp-rsize",
            "a=rtpmap:96 VP8/90000",
            "a=rtcp-fb:96 goog-remb",
            "a=rtcp-fb:96 transport-cc",
            "a=rtcp-fb:96 ccm fir",
            "a=rtcp-fb:96 nack",
            "a=rtcp-fb:96 nack pli",
            "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96",
            "a=rtpmap:102 H264/90000",
            "a=rtcp-fb:102 nack pli",
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42001f",
            "a=rtpmap:103 rtx/90000",
            "a=fmtp:103 apt=102",
            "a=rtpmap:127 H264/90000",
            "a=rtcp-fb:127 nack pli",
            "a=fmtp:127 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:125 rtx/90000",
            "a=fmtp:125 apt=127",
            "a=ssrc-group:FID 2283540124 1837205922",
            "a=ssrc:2283540124 cname:QbX0m7yO8fLr2Tk1",
            "a=ssrc:1837205922 cname:QbX0m7yO8fLr2Tk1");

    /**
     * An RTSP publisher announcing H.264 and G.711 µ-law by its static payload type.
     */
    public static final String RTSP_FIRST_SDP = lines(
            "v=0",
            "o=- 1109162014219182 1 IN IP4 0.0.0.0",
            "s=Media Presentation",
            "e=NONE",
            "b=AS:5050",
            "t=0 0",
            "a=control:*",
            "a=range:npt=0.000-",
            "m=video 0 RTP/AVP 96",
            "c=IN IP4 0.0.0.0",
            "b=AS:5000",
            "a=sendonly",
            "a=control:trackID=1",
            "a=rtpmap:96 H264/90000",
            "a=fmtp:96 profile-level-id=42c01e; packetization-mode=1; sprop-parameter-sets=Z0LAHoxoCgPaAeEQjUA=,aM48gA==",
            "m=audio 0 RTP/AVP 0",
            "c=IN IP4 0.0.0.0",
            "b=AS:50",
            "a=sendonly",
            "a=control:trackID=2",
            "a=rtpmap:0 PCMU/8000");

    /**
     * An RTSP publisher announcing H.264 and G.711 A-law under a dynamic payload type, without
     * directions.
     */
    public static final String RTSP_SECOND_SDP = lines(
            "v=0",
            "o=- 0 0 IN IP4 0.0.0.0",
            "s=No Name",
            "c=IN IP4 0.0.0.0",
            "t=0 0",
            "a=tool:libavformat 61.7.100",
            "m=video 0 RTP/AVP 96",
            "b=AS:1000",
            "a=rtpmap:96 H264/90000",
            "a=fmtp:96 packetization-mode=1; sprop-parameter-sets=Z2QMHqwY0BQHtAPCIRqA,aO48gA==; profile-level-id=640C1E",
            "a=control:streamid=0",
            "m=audio 0 RTP/AVP 97",
            "b=AS:64",
            "a=rtpmap:97 PCMA/8000",
            "a=control:streamid=1");

    /**
     * A WebRTC publisher of the older plain RTP/SAVPF kind, with a session-level connection.
     */
    public static final String WEBRTC_TEST_SDP = lines(
            "v=0",
            "o=- 7614219274584779017 2 IN IP4 127.0.0.1",
            "s=-",
            "c=IN IP4 0.0.0.0",
            "t=0 0",
            "a=msid-semantic: WMS",
            "m=audio 9 RTP/SAVPF 111 103 9 0 8 126",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:r3Jm",
            "a=ice-pwd:P0uO2kS7lwzNnCfTq9HvYx1e",
            "a=fingerprint:sha-256 41:7E:20:9A:3C:65:B8:0F:D2:77:1B:EC:90:4A:5F:C3:68:11:AF:27:8D:E4:36:0B:95:52:C6:1D:7A:F0:83:2E",
            "a=setup:actpass",
            "a=mid:audio",
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level",
            "a=extmap:9 urn:ietf:params:rtp-hdrext:sdes:mid",
            "a=extmap:10 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
            "a=rtcp-fb:111 transport-cc",
            "a=fmtp:111 minptime=10;useinbandfec=1",
            "a=rtpmap:103 ISAC/16000",
            "a=rtpmap:9 G722/8000",
            "a=rtpmap:0 PCMU/8000",
            "a=rtpmap:8 PCMA/8000",
            "a=rtpmap:126 telephone-event/8000",
            "a=ssrc:3021883514 cname:Yq7kF2lO9sLr3PzB",
            "m=video 9 RTP/SAVPF 96 97 98 99 127 125",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:r3Jm",
            "a=ice-pwd:P0uO2kS7lwzNnCfTq9HvYx1e",
            "a=fingerprint:sha-256 41:7E:20:9A:3C:65:B8:0F:D2:77:1B:EC:90:4A:5F:C3:68:11:AF:27:8D:E4:36:0B:95:52:C6:1D:7A:F0:83:2E",
            "a=setup:actpass",
            "a=mid:video",
            "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset",
            "a=extmap:9 urn:ietf:params:rtp-hdrext:sdes:mid",
            "a=extmap:10 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:96 VP8/90000",
            "a=rtcp-fb:96 goog-remb",
            "a=rtcp-fb:96 nack pli",
            "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96",
            "a=rtpmap:98 VP9/90000",
            "a=rtcp-fb:98 goog-remb",
            "a=rtpmap:99 rtx/90000",
            "a=fmtp:99 apt=98",
            "a=rtpmap:127 H264/90000",
            "a=rtcp-fb:127 goog-remb",
            "a=fmtp:127 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:125 rtx/90000",
            "a=fmtp:125 apt=127",
            "a=ssrc-group:FID 1192341023 2736491870",
            "a=ssrc:1192341023 cname:Yq7kF2lO9sLr3PzB",
            "a=ssrc:2736491870 cname:Yq7kF2lO9sLr3PzB");

    /**
     * A Flash publisher: G.711 A-law and H.264 over RTMP, so no ports, sources or RTCP
     * multiplexing.
     */
    public static final String FLASH_TEST_SDP = lines(
            "v=0",
            "o=- 1988962254 1988962254 IN IP4 0.0.0.0",
            "s=Flash",
            "c=IN IP4 0.0.0.0",
            "t=0 0",
            "m=audio 0 RTP/AVP 8",
            "a=rtpmap:8 PCMA/8000",
            "a=sendonly",
            "m=video 0 RTP/AVP 119",
            "a=rtpmap:119 H264/90000",
            "a=fmtp:119 profile-level-id=42e01f;packetization-mode=1",
            "a=sendonly");

    /**
     * Maps a kind name to one sample, so a test parameterized by kind can fetch its offer without
     * naming the constant. Only two names are known here; the other samples are reached through
     * their constants.
     */
    public static String getSdp(String type) {
        // A switch on a String compares with equals, so the match is case-sensitive: "webrtc"
        // falls to the default branch. A null type makes the switch throw a NullPointerException
        // before any case is tried.
        switch (type) {
            // The WebRTC kind gives the plain RTP/SAVPF offer with a session-level connection
            // line, not the bundled Chrome one or the one without a usable audio codec.
            case "WebRTC":
                return WEBRTC_TEST_SDP;
            // The Flash kind gives the offer whose media ports are 0, the one that carries no ICE,
            // fingerprint or source lines.
            case "Flash":
                return FLASH_TEST_SDP;
            // Any other name, including an empty string, fails at once rather than returning null,
            // so a mistyped kind shows up as an exception at the test's start and not as a null
            // SDP later.
            default:
                // The message carries the rejected name, so the failing test shows which kind was
                // asked for.
                throw new IllegalArgumentException("No sample SDP of type " + type);
        }
    }

    /**
     * Turns SDP text into a SessionDescription. Any string can be given, not only the samples
     * here, and a malformed line surfaces as the SdpParseException the caller must handle.
     */
    public static SessionDescription parse(String sdp) throws SdpParseException {
        // A new factory is made on every call, so parses share no factory state and need no shared
        // instance set up beforehand.
        return new NistSdpFactory().createSessionDescription(sdp);
    }

    /**
     * Builds one SDP text from its lines in the order given. SDP ends every line, the last one
     * included, with CRLF, which is why the separator is CRLF and not a platform line end.
     */
    private static String lines(String... lines) {
        // The join puts CRLF only between lines, so one more is appended to end the last line.
        // Example: lines("v=0", "s=-") gives "v=0\r\ns=-\r\n"; without the appended CRLF the final
        // "s=-" would have no line end.
        return String.join("\r\n", lines) + "\r\n";
    }
}
