/*
 * Feeds sample remote SDP offers into media sessions built for different client types and checks
 * the local SDP each session answers with. publishAndCheckSdp builds a mock client, a codec
 * factory and a session, applies the remote SDP and creates a send-only local SDP. It then passes
 * that SDP to validateMediaDescriptions, which uses hasUniqueFormats to require that no media
 * section lists the same format twice. The session is stopped whether these steps pass or throw.
 */
package com.norvanix.sdp.test;

import com.norvanix.media.MediaProviderUtils;
import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.media.localsdp.AudioSdpOptions;
import com.norvanix.media.localsdp.VideoSdpOptions;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests SDP generation
 *
 */
public class SdpGenerationTest {
    private static final Logger LOG = LoggerFactory.getLogger(SdpGenerationTest.class);

    /**
     * testAllTypes iterates over basicTypes, so only the WebRTC and Flash samples are checked
     * there.
     */
    private static List<String> basicTypes = new ArrayList<>();
    private static List<String> allTypes = new ArrayList<>();

    static {
        basicTypes.add("WebRTC");
        basicTypes.add("Flash");
        allTypes.add("WebRTC");
        allTypes.add("Flash");
        allTypes.add("MSE");
        allTypes.add("HLS");
        allTypes.add("WSPlayer");
    }

    /**
     * ExpectedException.none() expects nothing by default; once a test sets an expectation, that
     * test fails unless the rest of the method throws a matching exception.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Test
    public void testAllTypes() throws Exception {
        for (String type : basicTypes) {
            // SdpSamples.getSdp picks the sample remote SDP stored for the type name.
            publishAndCheckSdp(type, SdpSamples.getSdp(type));
        }
    }

    @Test
    public void testMissingAudioSdp() throws Exception {
        expectedException.expect(SdpException.class);
        expectedException.expectMessage("Can not get audio SDP");
        // Passes only if applying this sample or building the answer throws SdpException with this
        // text in its message; session.stop() in the finally block runs before the rule sees the
        // exception.
        publishAndCheckSdp("WebRTC", SdpSamples.MISSING_AUDIO_SDP);
    }

    @Test
    public void testWebRtcSdp() throws Exception {
        publishAndCheckSdp("WebRTC", SdpSamples.WEBRTC_PUBLISH_SDP);
    }

    @Test
    public void testRtspSecondSdp() throws Exception {
        publishAndCheckSdp("RTSP", SdpSamples.RTSP_SECOND_SDP);
    }

    @Test
    public void testRtspFirstSdp() throws Exception {
        publishAndCheckSdp("RTSP", SdpSamples.RTSP_FIRST_SDP);
    }

    private void publishAndCheckSdp(String type, String remoteSdp) throws Exception {
        final String sessionName = "PUBLISH-" + type;
        MockMediaClient mockMediaClient = new MockMediaClient(sessionName);
        // MediaProviderUtils.isBrowserType sets the browser flag passed to the factory, so the
        // codec set follows the client type under test.
        CodecFactory codecFactory = CodecFactory.create(null, MediaProviderUtils.isBrowserType(type), StreamMode.STREAMING);
        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mockMediaClient, true, true);
        MediaSession session = MediaSessionFactory.createSession(sessionName, streamingMediaClient,
                type, false, false, null, codecFactory, null);
        // The session is handed to the client after creation, because createSession needs the
        // client first.
        streamingMediaClient.setMediaSession(session);
        try {
            session.setRemoteSDP(remoteSdp, false, false);
            SessionDescription localSdp = session.createLocalSdp(
                    new AudioSdpOptions(false, MediaDirection.sendonly),
                    new VideoSdpOptions(false, MediaDirection.sendonly),
                    null);
            System.out.println("LocalSDP:\n" + localSdp);

            validateMediaDescriptions(localSdp);
        } finally {
            // Stops the session also when the remote SDP is refused or a validation fails.
            session.stop();
        }

    }

    private void validateMediaDescriptions(SessionDescription localSdp) throws Exception {
        // Each media section is checked on its own, and the cast is needed because the javax.sdp
        // Vector is untyped.
        for (Object description : localSdp.getMediaDescriptions(false)) {
            MediaDescription mediaDescription = (MediaDescription) description;
            Assert.assertTrue("Local media description validation failed", hasUniqueFormats(mediaDescription));
        }
    }

    private boolean hasUniqueFormats(MediaDescription mediaDescription) throws Exception {
        // Duplicates are found by comparing sizes: formats [111, 0, 111] give a list of 3 but a
        // set of 2, so the method returns false.
        Vector formatsVector = mediaDescription.getMedia().getMediaFormats(false);
        Set<Object> formatsSet = new HashSet<>();
        formatsSet.addAll(formatsVector);
        return formatsVector.size() == formatsSet.size();
    }

}
