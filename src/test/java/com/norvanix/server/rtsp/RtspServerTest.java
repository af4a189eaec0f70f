package com.norvanix.server.rtsp;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.rest_v2.RestRtspController;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.remote.rtsp.RemotePlayRegistry;
import com.norvanix.server.rtmp.RtmpStreamTest;
import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.junit.Assert;
import org.junit.Test;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;

/**
 * A published stream plays over RTSP to FFmpeg and to an RTSP pull, whose local stream gets its
 * H.264 key frames and AAC.
 */
public class RtspServerTest {

    @Test(timeout = 60000)
    public void publishedStreamPlaysOverRtspAndPulls() throws Exception {
        Server.main(new String[0]);
        StreamSession source = new StreamSession("rtsp-test");
        source.start(6000);
        String uri = "rtsp://127.0.0.1:" + Settings.RTSP_PORT.getValue() + "/rtsp-test";

        AVFormatContext input = new AVFormatContext(null);
        AVDictionary options = new AVDictionary(null);
        av_dict_set(options, "rtsp_transport", "tcp", 0);
        Set<Integer> codecs = RtmpStreamTest.openCodecs(input, uri, options);
        avformat_close_input(input);
        Assert.assertEquals(Set.of(AV_CODEC_ID_H264, AV_CODEC_ID_AAC), codecs);

        RestRtspController controller = new RestRtspController();
        controller.startup(Map.of("uri", uri));
        Assert.assertThrows(ConflictException.class, () -> controller.startup(Map.of("uri", uri)));
        StreamWaiter.waitForStream(uri, 6000);
        Set<FrameType> types = ConcurrentHashMap.newKeySet();
        WCS4Handler.publisherOf(uri).addListener(new FrameListener() {
            @Override
            public void onFrame(MediaSession session, MediaFrame frame) {
                types.add(frame.getFrameType());
            }
        });
        StreamWaiter.waitUntil(() -> types.contains(FrameType.videoFrameKey) && types.contains(FrameType.audioFrame), 6000);
        controller.terminate(Map.of("uri", uri));
        Assert.assertNull(RemotePlayRegistry.getInstance().findByUri(uri));
        Assert.assertNull(WCS4Handler.publisherOf(uri));
        source.close();
    }
}
