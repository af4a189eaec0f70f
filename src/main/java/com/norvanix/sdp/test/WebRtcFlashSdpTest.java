/*
 * Parses stored WebRTC and Flash SDP samples into RemoteSdpMedia objects and checks what each
 * media section reports: protocol, direction, ports, rtcp-mux, RTP extensions, RTCP feedback, SSRC
 * and payload formats. Each test builds a session for its client type around a mock client, wraps
 * every media description of the sample, prepares it, and stores it by media type so audio and
 * video can be checked apart. The shared description checks run before the audio and video checks,
 * and those later checks remove formats, which changes the media objects they inspect.
 * Expectations differ by type: WebRTC media must use RTP/SAVPF with rtcp-mux, and Flash media must
 * use RTP/AVP without it.
 */
package com.norvanix.sdp.test;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.media.description.RemoteSdpMedia;
import com.norvanix.media.description.SdpMedia;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.header.extension.AttributeType;
import com.norvanix.sdk.client.StreamingMediaClient;

import java.util.HashMap;
import java.util.Map;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.junit.Assert;
import org.junit.Test;

public class WebRtcFlashSdpTest {

    /**
     * Payload type numbers the samples are expected to use; H.264 appears as 127 in the WebRTC
     * sample and as 119 in the Flash one.
     */
    private static final int OPUS_PT = 111;
    private static final int VP8_PT = 96;
    private static final int VP9_PT = 98;
    private static final int H264_WEBRTC_PT = 127;
    private static final int H264_FLASH_PT = 119;

    @Test
    public void testWebRtcNegotiation() throws Exception {
        String sessionName = "WebRTC-TEST";
        MockMediaClient mockMediaClient = new MockMediaClient(sessionName);
        // The browser flag is true here and in the Flash test, so the two tests differ only in the
        // session type string and the sample they parse.
        CodecFactory codecFactory = CodecFactory.create(null, true, StreamMode.STREAMING);
        MediaSession session = MediaSessionFactory.createSession(sessionName, new StreamingMediaClient(mockMediaClient, true, true),
                "WebRTC", false, false, null, codecFactory, null);
        SessionDescription webrtcSdp = SdpSamples.parse(SdpSamples.WEBRTC_TEST_SDP);
        Map<String, SdpMedia> mediaMap = new HashMap<>();

        for (Object object : webrtcSdp.getMediaDescriptions(false)) {
            MediaDescription description = (MediaDescription) object;
            SdpMedia media = new RemoteSdpMedia(session, description, null, null,
                    false, false, codecFactory);
            // Each media object is prepared before it is stored, so every check below sees
            // prepared media.
            media.prepare("0.0.0.0", true);
            // Keys are the media types of the m= lines, so a second section of the same type would
            // replace the first in the map.
            mediaMap.put(description.getMedia().getMediaType(), media);
        }

        // If the sample had no audio section this would be null and the next line would throw
        // NullPointerException.
        SdpMedia media = mediaMap.get("audio");
        // The media-level connection address must equal the session-level connection address of
        // the parsed sample.
        Assert.assertEquals("Connection address mismatch", webrtcSdp.getConnection().getAddress(), media.getConnectionAddress());
        //check media description
        checkWebRtcMediaDescription(media, "audio");
        //check audio media description
        checkWebRtcAudio(media, codecFactory);

        media = mediaMap.get("video");
        Assert.assertEquals("Connection address mismatch", webrtcSdp.getConnection().getAddress(), media.getConnectionAddress());
        //check media description
        checkWebRtcMediaDescription(media, "video");
        //check video media description
        checkWebRtcVideo(media, codecFactory);
    }

    private void checkWebRtcAudio(SdpMedia media, CodecFactory codecFactory) {
        Assert.assertEquals("Media type mismatch", "audio", media.getMediaType());
        // The WebRTC sample must declare transport-cc RTCP feedback on its audio section.
        Assert.assertTrue("Audio media type doesn't contains rtcp_fb transport-cc", media.hasRtcpFeedback("transport-cc"));
        Assert.assertNotNull("Failed to find opus codec", media.getFormat(OPUS_PT));
        //remove PCMA
        media.removeFormat(codecFactory.getCodec(8));
        Assert.assertNull("Failed to remove PCMA", media.getFormat(8));
        Assert.assertNotEquals("Audio formats size mismatch", 0, media.getFormats().size());
    }

    private void checkWebRtcVideo(SdpMedia media, CodecFactory codecFactory) {
        Assert.assertEquals("Media type mismatch", "video", media.getMediaType());
        Assert.assertNotEquals("Video formats size mismatch", 0, media.getFormats().size());
        Assert.assertTrue("Video media type doesn't contains rtcp_fb goog-remb", media.hasRtcpFeedback("goog-remb"));
        Assert.assertNotNull("Failed to find VP8 codec", media.getFormat(VP8_PT));
        Assert.assertNotNull("Failed to find VP9 codec", media.getFormat(VP9_PT));
        Assert.assertNotNull("Failed to find H264 codec", media.getFormat(H264_WEBRTC_PT));
        //remove VP8
        media.removeFormat(codecFactory.getCodec(VP8_PT));
        Assert.assertNull("Failed to remove VP8", media.getFormat(VP8_PT));
    }

    /**
     * Checks shared by WebRTC audio and video, and the order matters, because the mid extension is
     * negotiated near the end and changes the media's state.
     */
    private void checkWebRtcMediaDescription(SdpMedia media, String type) {
        Assert.assertTrue(type + " media type doesn't contains rtp extension "
                        + "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id",
                media.hasRtpExtension("urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id"));
        Assert.assertTrue(type + " media state mismatch",
                MediaDirection.sendonly.equals(media.getDirection()));
        Assert.assertTrue(type + " media type protocol mismatch",
                "RTP/SAVPF".equals(media.getProtocol()));
        Assert.assertNotEquals(type + " codecs list is empty", 0, media.getCodecs().size());
        Assert.assertNotEquals(type + " outside codecs list is empty", 0, media.getOutsideCodecs().size());
        Assert.assertNotEquals(type + " server codecs list is empty", 0, media.getServerCodecs().size());
        // Data and control ports are both expected to be 9, since rtcp-mux carries RTP and RTCP on
        // one port.
        Assert.assertEquals(type + " data port mismatch", 9, media.getDataPort());
        Assert.assertEquals(type + " data control mismatch", 9, media.getControlPort());
        Assert.assertTrue("Wrong rtcp-mux detection", media.isRtcpMux());
        Assert.assertNull(type + " media type doesn't contains crypto, but it has",
                media.getCrypto());
        Assert.assertEquals(type + " media type doesn't contains candidates, but it has",
                0, media.getCandidates().size());
        // The WebRTC sample must yield a nonzero SSRC for the media source, whereas the Flash
        // check expects 0.
        Assert.assertNotEquals("Failed to parse SSRC", 0, media.getSource().getSsrc());
        Assert.assertFalse(type + " media processor shouldn't be faked", media.isFake());
        // The mid extension is optional, so negotiation and its check run only when the section
        // offers it, and then at least one negotiated extension must result.
        if (media.hasRtpExtension("urn:ietf:params:rtp-hdrext:sdes:mid")) {
            media.negotiateExtension("urn:ietf:params:rtp-hdrext:sdes:mid",
                    AttributeType.SDES_MID);
            Assert.assertNotEquals("Failed to negotiate audio extensions", 0,
                    media.getNegotiatedExtensions().size());
        }
        // -1 is the value expected when the media description carries no unique id.
        Assert.assertEquals("Media description contains unique id", -1,
                media.getUniqueId());
    }

    @Test
    public void testFlashNegotiation() throws Exception {
        String sessionName = "FLASH-TEST";
        MockMediaClient mockMediaClient = new MockMediaClient(sessionName);
        // The factory settings match the WebRTC test; the "Flash" session type below is what
        // changes the outcome.
        CodecFactory codecFactory = CodecFactory.create(null, true, StreamMode.STREAMING);
        MediaSession session = MediaSessionFactory.createSession(sessionName, new StreamingMediaClient(mockMediaClient, true, true),
                "Flash", false, false, null, codecFactory, null);
        SessionDescription flashSdp = SdpSamples.parse(SdpSamples.FLASH_TEST_SDP);
        Map<String, SdpMedia> mediaMap = new HashMap<>();

        for (Object object : flashSdp.getMediaDescriptions(false)) {
            MediaDescription description = (MediaDescription) object;
            SdpMedia media = new RemoteSdpMedia(session, description, null, null,
                    false, false, codecFactory);
            media.prepare("0.0.0.0", true);
            mediaMap.put(description.getMedia().getMediaType(), media);
        }

        SdpMedia media = mediaMap.get("audio");
        Assert.assertEquals("Connection address mismatch", flashSdp.getConnection().getAddress(), media.getConnectionAddress());
        //check media description
        checkFlashMediaDescription(media, "audio");
        //check audio media description
        checkFlashAudio(media, codecFactory);

        media = mediaMap.get("video");
        Assert.assertEquals("Connection address mismatch", flashSdp.getConnection().getAddress(), media.getConnectionAddress());
        //check media description
        checkFlashMediaDescription(media, "video");
        //check video media description
        checkFlashVideo(media, codecFactory);
    }

    private void checkFlashAudio(SdpMedia media, CodecFactory codecFactory) {
        Assert.assertEquals("Media type mismatch", "audio", media.getMediaType());
        // Flash audio must have no outside codecs, whereas WebRTC media must have some.
        Assert.assertEquals("Outside audio codecs list is empty", 0, media.getOutsideCodecs().size());
        //remove PCMA
        media.removeFormat(codecFactory.getCodec(8));
        Assert.assertNull("Failed to remove PCMA", media.getFormat(8));
        Assert.assertEquals("Audio formats size mismatch", 0, media.getFormats().size());
    }

    private void checkFlashVideo(SdpMedia media, CodecFactory codecFactory) {
        Assert.assertEquals("Media type mismatch", "video", media.getMediaType());
        Assert.assertNotEquals("Video codecs list is empty", 0, media.getCodecs().size());
        Assert.assertNotEquals("Video formats size mismatch", 0, media.getFormats().size());
        // Flash video must not declare goog-remb and must lack VP8 and VP9, while H.264 has to be
        // present as payload type 119.
        Assert.assertFalse("Video media type doesn't contains rtcp_fb goog-remb", media.hasRtcpFeedback("goog-remb"));
        Assert.assertNull("Failed to find VP8 codec", media.getFormat(VP8_PT));
        Assert.assertNull("Failed to find VP9 codec", media.getFormat(VP9_PT));
        Assert.assertNotNull("Failed to find H264 codec", media.getFormat(H264_FLASH_PT));
        //remove VP8
        media.removeFormat(codecFactory.getCodec(VP8_PT));
        Assert.assertNull("Failed to remove VP8", media.getFormat(VP8_PT));
    }

    /**
     * Flash version of the shared description checks, with the opposite expectation for
     * rtp-stream-id, protocol, rtcp-mux and SSRC.
     */
    private void checkFlashMediaDescription(SdpMedia media, String type) {
        Assert.assertFalse(type + " media type doesn't contains rtp extension "
                        + "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id",
                media.hasRtpExtension("urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id"));
        Assert.assertTrue(type + " media state mismatch",
                MediaDirection.sendonly.equals(media.getDirection()));
        Assert.assertTrue(type + " media type protocol mismatch",
                "RTP/AVP".equals(media.getProtocol()));
        Assert.assertNotEquals(type + " server codecs list is empty", 0, media.getServerCodecs().size());
        // Ports 0 and 1: without rtcp-mux, RTCP uses the RTP port plus one, so here a data port of
        // 0 gives a control port of 1.
        Assert.assertEquals(type + " data port mismatch", 0, media.getDataPort());
        Assert.assertEquals(type + " data control mismatch", 1, media.getControlPort());
        Assert.assertFalse("Flash doesn't support rtcp mux", media.isRtcpMux());
        Assert.assertNull(type + " media type doesn't contains crypto, but it has",
                media.getCrypto());
        Assert.assertEquals(type + " media type doesn't contains candidates, but it has",
                0, media.getCandidates().size());
        // The Flash sample must leave the SSRC of the media source at 0.
        Assert.assertEquals("Failed to parse SSRC", 0, media.getSource().getSsrc());
        Assert.assertFalse(type + " media processor shouldn't be faked", media.isFake());
        if (media.hasRtpExtension("urn:ietf:params:rtp-hdrext:sdes:mid")) {
            media.negotiateExtension("urn:ietf:params:rtp-hdrext:sdes:mid",
                    AttributeType.SDES_MID);
            Assert.assertNotEquals("Failed to negotiate audio extensions", 0,
                    media.getNegotiatedExtensions().size());
        }
        Assert.assertEquals("Media description contains unique id", -1,
                media.getUniqueId());
    }

}
