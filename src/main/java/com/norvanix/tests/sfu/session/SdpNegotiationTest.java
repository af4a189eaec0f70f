/*
 * Drives SfuSessionImpl through SDP offer/answer flows against a server that is started once for
 * the class. The tests either add local tracks and create an offer, or apply a remote SDP and
 * create an answer. The remote SDPs cover simulcast, multi-track audio and video, and a data
 * channel only. Each flow then checks that the resulting local or remote SDP is non-null. Every
 * test that needs a session builds its own on the shared context, and one test also registers a
 * SessionListener to check which callbacks fired. Stream and track ids are random per class load
 * and shared by every test that builds tracks.
 */
package com.norvanix.tests.sfu.session;

import com.norvanix.common.model.MediaParameters;
import com.norvanix.media.sdp.MediaDirection;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.server.common.exceptions.ServerException;
import com.norvanix.server.Server;
import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.session.exceptions.PeerConnectionException;
import com.norvanix.sfu.session.track.MediaDescriptionFactory;
import com.norvanix.sfu.session.track.MediaTrack;
import com.norvanix.sfu.session.Negotiation;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.SessionListener;
import com.norvanix.sfu.session.SfuSessionImpl;
import com.norvanix.sfu.session.TrackKind;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sdp.SdpException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class SdpNegotiationTest {

    /**
     * Both built tracks carry this same stream id and differ by track id and kind.
     */
    private static final String streamId = UUID.randomUUID().toString();
    private static final String audioTrackId = UUID.randomUUID().toString();
    private static final String videoTrackId = UUID.randomUUID().toString();
    /**
     * One context shared by every session created in this class.
     */
    private static final SfuContext context = SfuContext.create("1");

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs the server's main entry point once, with no arguments, before any test; an
        // exception here fails every test in the class.
        Server.main(new String[] {});
    }

    @Test
    public void testCloseWithoutNegotiation() throws ServerException, IOException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // Closing a session that never exchanged any SDP must not throw.
        sdpSession.close();
    }

    @Test
    public void testIdIsSet() throws ServerException, IOException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // The id is expected to be assigned by the constructor, before any SDP exchange.
        Assert.assertNotNull(sdpSession.getId());
        sdpSession.close();
    }

    @Test
    public void testStateIsSet() throws ServerException, IOException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // Like the id, the state must already be set right after construction.
        Assert.assertNotNull(sdpSession.getState());
        sdpSession.close();
    }

    @Test
    public void testAddAudioVideoTracks() throws ServerException, IOException, PeerConnectionException, SdpException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        List<MediaTrack> newTracks = new ArrayList<>(2);
        // Audio track, direction sendonly; its arguments differ from the video track's only in
        // track id, kind and the "0"/"1" string.
        newTracks.add(
                MediaDescriptionFactory.createTrack(audioTrackId, streamId, null, null, TrackKind.AUDIO,
                                                    "0", null,
                                                    new MediaParameters(), new MediaParameters(),
                                                    new HashMap<>(), new ArrayList<>(),
                                                    MediaDirection.sendonly, null));
        newTracks.add(
                MediaDescriptionFactory.createTrack(videoTrackId, streamId, null, null, TrackKind.VIDEO,
                                                    "1", null,
                                                    new MediaParameters(), new MediaParameters(),
                                                    new HashMap<>(), new ArrayList<>(),
                                                    MediaDirection.sendonly, null));
        // Tracks go in before createOffer on a fresh session, which is the local-offer path; the
        // assertion checks only that some local SDP exists, not what it contains.
        sdpSession.addTracks(newTracks, true);
        sdpSession.createOffer();
        Assert.assertNotNull(sdpSession.getLocalSdp());
        sdpSession.close();
    }

    @Test
    public void testSimulcastOffer() throws ServerException, IOException, PeerConnectionException, SdpException, ParseException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // The remote offer is applied first, then answered, which is the answering side of the
        // exchange.
        sdpSession.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        sdpSession.createAnswer();
        Assert.assertNotNull(sdpSession.getLocalSdp());
        sdpSession.close();
    }

    @Test
    public void testMultiTrackOffer() throws ServerException, IOException, PeerConnectionException, SdpException, ParseException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // Inline offer with two bundled sections, audio on mid 0 and video on mid 1, both
        // sendonly; the video section pairs each codec with an rtx payload through apt and groups
        // two SSRCs with ssrc-group FID.
        sdpSession.setRemoteSdp("v=0\n" +
                "o=mozilla...THIS_IS_SDPARTA-82.0.3 8561393964642511956 0 IN IP4 0.0.0.0\n" +
                "s=-\n" +
                "t=0 0\n" +
                "a=sendrecv\n" +
                "a=fingerprint:sha-256 50:62:2B:CA:B0:3E:B2:07:98:C6:5C:A4:BB:DB:22:1C:C8:D9:2F:D4:23:06:3C:FE:BA:B3:64:E3:6F:00:D0:E5\n" +
                "a=group:BUNDLE 0 1\n" +
                "a=ice-options:trickle\n" +
                "a=msid-semantic:WMS *\n" +
                "m=audio 9 UDP/TLS/RTP/SAVPF 109 9 0 8 101\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=sendonly\n" +
                "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\n" +
                "a=extmap:2/recvonly urn:ietf:params:rtp-hdrext:csrc-audio-level\n" +
                "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid\n" +
                "a=fmtp:109 maxplaybackrate=48000;stereo=1;useinbandfec=1\n" +
                "a=fmtp:101 0-15\n" +
                "a=ice-pwd:46fd3a417719bc12ed0ce879f12505b8\n" +
                "a=ice-ufrag:70ab6774\n" +
                "a=mid:0\n" +
                "a=msid:{eedb8d0b-2a5e-477b-a931-42c348bef405} {60bf9710-5cc3-48a9-9cd2-0c74947270e1}\n" +
                "a=rtcp-mux\n" +
                "a=rtpmap:109 opus/48000/2\n" +
                "a=rtpmap:9 G722/8000/1\n" +
                "a=rtpmap:0 PCMU/8000\n" +
                "a=rtpmap:8 PCMA/8000\n" +
                "a=rtpmap:101 telephone-event/8000\n" +
                "a=setup:actpass\n" +
                "a=ssrc:1306680369 cname:{71b14369-47de-48c4-8096-c0fa8d65251b}\n" +
                "m=video 9 UDP/TLS/RTP/SAVPF 120 124 121 125 126 127 97 98\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=sendonly\n" +
                "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid\n" +
                "a=extmap:4 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\n" +
                "a=extmap:5 urn:ietf:params:rtp-hdrext:toffset\n" +
                "a=extmap:6/recvonly http://www.webrtc.org/experiments/rtp-hdrext/playout-delay\n" +
                "a=extmap:7 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\n" +
                "a=fmtp:126 profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1\n" +
                "a=fmtp:97 profile-level-id=42e01f;level-asymmetry-allowed=1\n" +
                "a=fmtp:120 max-fs=12288;max-fr=60\n" +
                "a=fmtp:124 apt=120\n" +
                "a=fmtp:121 max-fs=12288;max-fr=60\n" +
                "a=fmtp:125 apt=121\n" +
                "a=fmtp:127 apt=126\n" +
                "a=fmtp:98 apt=97\n" +
                "a=ice-pwd:46fd3a417719bc12ed0ce879f12505b8\n" +
                "a=ice-ufrag:70ab6774\n" +
                "a=mid:1\n" +
                "a=msid:{eedb8d0b-2a5e-477b-a931-42c348bef405} {72dd9ba9-64d3-48fb-8bf9-e2d435abfe68}\n" +
                "a=rtcp-fb:120 nack\n" +
                "a=rtcp-fb:120 nack pli\n" +
                "a=rtcp-fb:120 ccm fir\n" +
                "a=rtcp-fb:120 goog-remb\n" +
                "a=rtcp-fb:120 transport-cc\n" +
                "a=rtcp-fb:121 nack\n" +
                "a=rtcp-fb:121 nack pli\n" +
                "a=rtcp-fb:121 ccm fir\n" +
                "a=rtcp-fb:121 goog-remb\n" +
                "a=rtcp-fb:121 transport-cc\n" +
                "a=rtcp-fb:126 nack\n" +
                "a=rtcp-fb:126 nack pli\n" +
                "a=rtcp-fb:126 ccm fir\n" +
                "a=rtcp-fb:126 goog-remb\n" +
                "a=rtcp-fb:126 transport-cc\n" +
                "a=rtcp-fb:97 nack\n" +
                "a=rtcp-fb:97 nack pli\n" +
                "a=rtcp-fb:97 ccm fir\n" +
                "a=rtcp-fb:97 goog-remb\n" +
                "a=rtcp-fb:97 transport-cc\n" +
                "a=rtcp-mux\n" +
                "a=rtcp-rsize\n" +
                "a=rtpmap:120 VP8/90000\n" +
                "a=rtpmap:124 rtx/90000\n" +
                "a=rtpmap:121 VP9/90000\n" +
                "a=rtpmap:125 rtx/90000\n" +
                "a=rtpmap:126 H264/90000\n" +
                "a=rtpmap:127 rtx/90000\n" +
                "a=rtpmap:97 H264/90000\n" +
                "a=rtpmap:98 rtx/90000\n" +
                "a=setup:actpass\n" +
                "a=ssrc:1468308809 cname:{71b14369-47de-48c4-8096-c0fa8d65251b}\n" +
                "a=ssrc:1463407410 cname:{71b14369-47de-48c4-8096-c0fa8d65251b}\n" +
                "a=ssrc-group:FID 1468308809 1463407410");
        sdpSession.createAnswer();
        Assert.assertNotNull(sdpSession.getLocalSdp());
        // Every track the session reports after answering must carry a media description; an empty
        // track list would pass this loop without checking anything.
        for (MediaTrack mediaTrack : sdpSession.getTracks()) {
            Assert.assertNotNull(mediaTrack.getDescription());
        }
        sdpSession.close();
    }

    @Test
    public void testChromiumOffer() throws ServerException, IOException, ParseException, SdpException, PeerConnectionException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // Only applies the remote SDP, with no answer, so this checks parsing and storage on their
        // own.
        sdpSession.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST);
        Assert.assertNotNull(sdpSession.getRemoteSdp());
        sdpSession.close();
    }

    @Test
    @Ignore
    public void testSimulcastOfferIgnored() throws ServerException, IOException, ParseException, SdpException, PeerConnectionException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        sdpSession.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        Assert.assertNotNull(sdpSession.getRemoteSdp());

        sdpSession.createAnswer();
        Assert.assertNotNull(sdpSession.getLocalSdp());

        List<MediaTrack> newTracks = new ArrayList<>(2);
        newTracks.add(
                MediaDescriptionFactory.createTrack(audioTrackId, streamId, null, null, TrackKind.AUDIO,
                                                    "0", null,
                                                    new MediaParameters(), new MediaParameters(),
                                                    new HashMap<>(), new ArrayList<>(),
                                                    MediaDirection.sendonly, null));
        newTracks.add(
                MediaDescriptionFactory.createTrack(videoTrackId, streamId, null, null, TrackKind.VIDEO,
                                                    "1", null,
                                                    new MediaParameters(), new MediaParameters(),
                                                    new HashMap<>(), new ArrayList<>(),
                                                    MediaDirection.sendonly, null));
        // The tracks go into a session that already holds both a remote and a local SDP, and then
        // a fresh offer is made from it.
        sdpSession.addTracks(newTracks, true);

        sdpSession.createOffer();
        Assert.assertNotNull(sdpSession.getLocalSdp());
    }

    @Test
    public void testRemoteTrackCallbacks()
            throws ServerException, IOException, ParseException, SdpException, PeerConnectionException
               {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // The anonymous listener can capture only effectively final locals, so it records events
        // by setting these AtomicBoolean holders.
        AtomicBoolean addedRemote = new AtomicBoolean(false);
        AtomicBoolean removedRemote = new AtomicBoolean(false);
        AtomicBoolean negotiation = new AtomicBoolean(false);
        AtomicBoolean closed = new AtomicBoolean(false);
        // Registered before setRemoteSdp, so callbacks raised while the remote SDP is applied or
        // answered reach it.
        sdpSession.addListener(new SessionListener() {
            @Override
            public void onAddRemoteTracks(Participant participant, List<MediaTrack> tracks) {
                addedRemote.set(true);
            }

            @Override
            public void onRemoveRemoteTracks(Participant participant, List<MediaTrack> tracks) {
                removedRemote.set(true);
            }

            @Override
            public void onNegotiationNeeded(Participant participant, Negotiation currentNegotiation) {
                negotiation.set(true);
            }

            // Nothing is recorded for onStable, so stability is not checked here.
            @Override
            public void onStable(Participant participant) {

            }

            @Override
            public void onClose(Participant participant) {
                closed.set(true);
            }
        });
        // The simulcast offer from TestSdpFactory supplies remote tracks, which should trigger the
        // add and negotiation callbacks.
        sdpSession.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        Assert.assertNotNull(sdpSession.getRemoteSdp());

        sdpSession.createAnswer();
        // close() runs before the assertions, and the closed flag is asserted below, so onClose is
        // expected to fire within close().
        sdpSession.close();
        Assert.assertNotNull(sdpSession.getLocalSdp());
        // Applying a remote offer that carries tracks is expected to report them as added and to
        // signal that negotiation is needed.
        Assert.assertTrue(addedRemote.get());
        Assert.assertTrue(negotiation.get());
        Assert.assertTrue(closed.get());
    }

    /**
     * Empty test; it passes whenever class setup, including the server start, succeeds.
     */
    @Test
    public void testNoOp() {
    }

    @Test
    public void testDataChannelOffer() throws ServerException, IOException, SdpException, PeerConnectionException, ParseException {
        SfuSessionImpl sdpSession = new SfuSessionImpl(context);
        // Offer with a single application section for an SCTP data channel on mid 0 and no audio
        // or video, so the answer has to be built without any media tracks.
        sdpSession.setRemoteSdp("v=0\n" +
                "o=- 5960999081441380500 2 IN IP4 127.0.0.1\n" +
                "s=-\n" +
                "t=0 0\n" +
                "a=group:BUNDLE 0\n" +
                "a=extmap-allow-mixed\n" +
                "a=msid-semantic: WMS\n" +
                "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=ice-ufrag:Igmg\n" +
                "a=ice-pwd:l/RSp9me2Ae9kIt8TaG/Kno7\n" +
                "a=ice-options:trickle\n" +
                "a=fingerprint:sha-256 58:80:03:10:80:27:79:2D:98:AC:2C:2D:E4:DB:75:CE:6A:99:65:CA:2B:2B:F7:A3:06:87:F6:35:2B:05:32:3C\n" +
                "a=setup:actpass\n" +
                "a=mid:0\n" +
                "a=sctp-port:5000\n" +
                "a=max-message-size:262144");
        Assert.assertNotNull(sdpSession.getRemoteSdp());

        sdpSession.createAnswer();
        // A local SDP must still be produced even though the offer had no media sections.
        Assert.assertNotNull(sdpSession.getLocalSdp());
        sdpSession.close();
    }
}
