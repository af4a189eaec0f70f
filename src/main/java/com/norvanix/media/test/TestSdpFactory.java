/*
 * Assembles two SDP offer strings from shared fragments: a session header, a transport block
 * repeated in each media section, an audio section and a video section. Both constants begin with
 * the same three fragments and differ only in the lines appended after the video section, which
 * therefore belong to that last section.
 */
package com.norvanix.media.test;

/**
 * Offers as a current Chromium makes them for one audio and one video track (plain, and with three
 * simulcast layers), for tests.
 */
public class TestSdpFactory {

    /**
     * The BUNDLE group names mids 0 and 1, matching the a=mid lines of AUDIO and VIDEO; every line
     * ends in CRLF as SDP requires.
     */
    private static final String SESSION = "v=0\r\n"
            + "o=- 4611731400430051336 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0 1\r\n"
            + "a=extmap-allow-mixed\r\n"
            + "a=msid-semantic: WMS stream0\r\n";

    /**
     * Inserted after the m= line of both media sections, so audio and video carry identical ICE
     * credentials and fingerprint, as bundled sections share one transport.
     */
    private static final String TRANSPORT = "c=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:ChRm\r\n"
            + "a=ice-pwd:cHrOmIuMpAsSwOrD0123456a\r\n"
            + "a=ice-options:trickle\r\n"
            + "a=fingerprint:sha-256 1E:5B:5A:9C:30:8D:42:3A:17:6B:0C:4F:6E:25:7D:91:A8:0B:3F:7C:E2:11:59:C6:4D:88:02:AF:93:36:71:E0\r\n"
            + "a=setup:actpass\r\n";

    /**
     * The m= line lists payload types 111, 63, 0, 8 and 110, each with its own rtpmap; 63 is RED,
     * whose fmtp names 111 as the payload it carries.
     */
    private static final String AUDIO = "m=audio 9 UDP/TLS/RTP/SAVPF 111 63 0 8 110\r\n"
            + TRANSPORT
            + "a=mid:0\r\n"
            + "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n"
            + "a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:mid\r\n"
            + "a=sendrecv\r\n"
            + "a=msid:stream0 audio0\r\n"
            + "a=rtcp-mux\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtcp-fb:111 transport-cc\r\n"
            + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "a=rtpmap:63 red/48000/2\r\n"
            + "a=fmtp:63 111/111\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "a=rtpmap:8 PCMA/8000\r\n"
            + "a=rtpmap:110 telephone-event/48000\r\n"
            + "a=ssrc:3735928559 cname:chromecname\r\n"
            + "a=ssrc:3735928559 msid:stream0 audio0\r\n";

    /**
     * Each retransmission type points back to its media type through apt: 97 to 96, 103 to 102.
     * The rtp-stream-id extension is the one that carries rid values for simulcast.
     */
    private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103\r\n"
            + TRANSPORT
            + "a=mid:1\r\n"
            + "a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:mid\r\n"
            + "a=extmap:10 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id\r\n"
            + "a=sendrecv\r\n"
            + "a=msid:stream0 video0\r\n"
            + "a=rtcp-mux\r\n"
            + "a=rtcp-rsize\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=rtcp-fb:96 transport-cc\r\n"
            + "a=rtcp-fb:96 nack\r\n"
            + "a=rtcp-fb:96 nack pli\r\n"
            + "a=rtpmap:97 rtx/90000\r\n"
            + "a=fmtp:97 apt=96\r\n"
            + "a=rtpmap:102 H264/90000\r\n"
            + "a=rtcp-fb:102 nack pli\r\n"
            + "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42001f\r\n"
            + "a=rtpmap:103 rtx/90000\r\n"
            + "a=fmtp:103 apt=102\r\n";

    /**
     * The FID group pairs the video's media SSRC with its retransmission SSRC, each with its own
     * cname and msid line.
     */
    public static final String CHROMIUM_LATEST = SESSION + AUDIO + VIDEO
            + "a=ssrc-group:FID 2882400001 2882400002\r\n"
            + "a=ssrc:2882400001 cname:chromecname\r\n"
            + "a=ssrc:2882400001 msid:stream0 video0\r\n"
            + "a=ssrc:2882400002 cname:chromecname\r\n"
            + "a=ssrc:2882400002 msid:stream0 video0\r\n";

    /**
     * Declares three send layers by rid instead of SSRC lines and lists them in the simulcast
     * attribute in the order h, m, l.
     */
    public static final String CHROMIUM_LATEST_SIMULCAST = SESSION + AUDIO + VIDEO
            + "a=rid:h send\r\n"
            + "a=rid:m send\r\n"
            + "a=rid:l send\r\n"
            + "a=simulcast:send h;m;l\r\n";
}
