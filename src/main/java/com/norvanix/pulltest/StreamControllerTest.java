/*
 * Checks the stream controller's find, terminate, recording and snapshot operations against one
 * published stream on the in-process server. Each test publishes test_stream through
 * startPublishing, verifies the operation, then removes the stream, either by closing the
 * publisher or by terminating through the controller. It then expects the same operation to throw
 * NotFoundException. No per-test setup or teardown runs, so each test opens its own publisher.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestStreamController;
import com.norvanix.rest.server.rest_v2.StreamObject;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.SnapshotData;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class StreamControllerTest {

    private StreamSession stream;
    private String streamName = "test_stream";
    private RestStreamController streamController = new RestStreamController();

    private final String notFoundMessage = "NOT FOUND";
    /**
     * Used only by the recording test, after publishing has stopped.
     */
    private final String publishNotFoundMessage = "Publish stream not found";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        //run server
        Server.main(new String[0]);
    }

    @Test
    public void findStreams() throws InterruptedException {
        startPublishing();
        List<Stream> streams = streamController.findAll();
        // Exactly one stream is expected, which requires earlier tests to have removed theirs.
        Assert.assertEquals(1, streams.size());
        Assert.assertEquals(streamName, streams.get(0).getName());

        // close returns once the server has removed the stream, so findAll below finds none.
        stream.close();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        streamController.findAll();
    }

    @Test
    public void findStreamsByFilter() throws InterruptedException {
        startPublishing();
        String name = stream.getStreamName();
        String mediaSessionId = stream.getMediaSessionId();
        StreamStatus status = stream.getStatus();
        boolean isPublished = true;

        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("mediaSessionId", mediaSessionId);
        // Status is passed as the enum value read from the session, and published as a Boolean.
        params.put("status", status);
        params.put("published", isPublished);

        List<StreamObject> streams = streamController.find(params);
        Assert.assertEquals(1, streams.size());
        Assert.assertEquals(streamName, streams.get(0).getName());

        stream.close();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        streamController.find(params);
    }

    @Test
    public void terminateStream() throws InterruptedException {
        startPublishing();
        String name = stream.getStreamName();
        String mediaSessionId = stream.getMediaSessionId();
        StreamStatus status = stream.getStatus();
        boolean isPublished = true;

        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("mediaSessionId", mediaSessionId);
        params.put("status", status);
        params.put("published", isPublished);
        // The stream must be publishing before terminate is tried.
        Assert.assertEquals(StreamStatus.PUBLISHING, stream.getStatus());

        streamController.terminate(params);
        // waitForStreamRemoved returns false on timeout, which fails the test.
        Assert.assertTrue(StreamWaiter.waitForStreamRemoved(stream.getMediaSessionId(), 6000));

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        streamController.terminate(params);
    }

    @Test
    public void startRecording() throws InterruptedException {
        startPublishing();

        String mediaSessionId = stream.getMediaSessionId();
        Map<String, Object> params = new HashMap<>();
        params.put("mediaSessionId", mediaSessionId);

        //start recording
        streamController.startRecording(params);

        //get recorder
        MediaSession ms = MediaSessionRegistry.getInstance().findById(mediaSessionId);
        // The recorder is read from the session only after startRecording has been called.
        FileRecorder recorder = ms.getFileRecorder();
        //wait for recording start
        Assert.assertTrue(StreamWaiter.waitForRecordingStarted(recorder, 6000));
        // Records for at least 500 ms before the stop request.
        Thread.sleep(500);
        //stop recording
        streamController.stopRecording(params);
        Assert.assertTrue(StreamWaiter.waitForRecordingStopped(recorder, 6000));

        //check recorded file
        String accountName = ms.getMediaClient().getMediaConfig().getClientConfig().getLogin();
        // Built as stream-<mediaSessionId>-<login>.mp4 and resolved under ./records relative to
        // the working directory.
        String recFileName = "stream-" + stream.getMediaSessionId() + "-" + accountName + ".mp4";
        File mp4File = new File("./records/" + recFileName);
        Assert.assertTrue(mp4File.exists());
        // The recording must exist and be non-empty.
        Assert.assertTrue(mp4File.length() > 0l);

        //stop publishing
        stream.close();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(publishNotFoundMessage);
        // After the publisher closes, startRecording fails with "Publish stream not found".
        streamController.startRecording(params);
    }

    @Test
    public void snapshotStream() throws InterruptedException {
        startPublishing();

        String streamName = stream.getStreamName();
        Map<String, Object> params = new HashMap<>();
        params.put("streamName", streamName);

        SnapshotData data = streamController.snapshot(params);
        Assert.assertNotNull(data.getData());

        String base64Data = data.getData();
        Assert.assertTrue(base64Data.length()>0);
        // The length check comes first because isBase64 also accepts an empty string.
        Assert.assertTrue(Base64.isBase64(base64Data));
        //wait a little before closing the stream
        Thread.sleep(500);
        stream.close();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        streamController.snapshot(params);
    }

    /**
     * Replaces any earlier publisher held in stream.
     */
    private void startPublishing() throws InterruptedException {
        stream = new StreamSession(streamName);
        stream.start(6000);
    }
}
