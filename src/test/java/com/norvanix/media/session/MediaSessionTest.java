/*
 * Gives one RTSP session two sample SDP offers and checks the answer built each time from audio
 * and video options. The first answer must refuse video with port 0 and inactive, and answer audio
 * recvonly. The second is checked for sendonly on its first media line.
 */
package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.media.localsdp.AudioSdpOptions;
import com.norvanix.media.localsdp.VideoSdpOptions;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdp.test.SdpSamples;

import java.util.List;

import javax.sdp.MediaDescription;

import org.junit.Assert;
import org.junit.Test;

public class MediaSessionTest {

    @Test
    public void answersTheOfferedDirectionsAndRejectsDisabledMedia() throws Exception {
        MediaSession session = MediaSessionFactory.createSession("answer-stream",
                new StreamingMediaClient(new MockMediaClient("answer-client"), true, true), "RTSP", false, false,
                null, CodecFactory.create(null, false, StreamMode.STREAMING), null);
        // The first sample declares sendonly; the second declares nothing, so the options' direction stands.
        session.setRemoteSDP(SdpSamples.RTSP_FIRST_SDP, false, false);
        List<?> answer = session.createLocalSdp(new AudioSdpOptions(false, MediaDirection.recvonly),
                new VideoSdpOptions(true, MediaDirection.recvonly), null).getMediaDescriptions(false);
        // Media lines are read in the sample's order: index 0 is video and index 1 is audio.
        MediaDescription video = (MediaDescription) answer.get(0);
        // Port 0 together with a=inactive marks the video line as refused.
        Assert.assertEquals(0, video.getMedia().getMediaPort());
        Assert.assertTrue(video.toString().contains("a=inactive"));
        Assert.assertTrue(answer.get(1).toString().contains("a=recvonly"));

        session.setRemoteSDP(SdpSamples.RTSP_SECOND_SDP, false, false);
        answer = session.createLocalSdp(new AudioSdpOptions(false, MediaDirection.recvonly),
                new VideoSdpOptions(false, MediaDirection.recvonly), null).getMediaDescriptions(false);
        Assert.assertTrue(answer.get(0).toString().contains("a=sendonly"));
        // stop ends the session created for this test.
        session.stop();
    }
}
