/*
 * Works on the streams that MediaSessionRegistry lists: listing, filtering by params,
 * unpublishing, recording and snapshots. find and terminate both go through filter, which compares
 * each key as text and throws 404 when nothing matches. snapshot waits up to 5000 ms for an H.264
 * frame from the publisher. It then decodes the frame with FFmpeg and converts the YUV planes to a
 * PNG returned as Base64.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.SnapshotData;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.ws.json.JsonMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

/**
 * The streams of the server's media sessions: list, find, terminate, record and snapshot. A filter's keys
 * "name", "mediaSessionId", "status" and "published" each match a stream whose value has the same
 * text.
 */
public class RestStreamController {

    private static final String NOT_FOUND = "NOT FOUND";
    private static final String PUBLISH_NOT_FOUND = "Publish stream not found";
    private static final int SNAPSHOT_TIMEOUT_MS = 5000;

    public List<Stream> findAll() {
        List<Stream> streams = MediaSessionRegistry.getInstance().getStreams();
        // An empty registry is answered with 404 rather than an empty array.
        if (streams.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        return streams;
    }

    public List<StreamObject> find(Map<String, Object> params) {
        List<StreamObject> found = new ArrayList<>();
        // filter already throws 404 when nothing matches, so find never returns an empty list.
        // Each Stream is converted to StreamObject through JsonMapper.
        for (Stream stream : filter(params)) {
            found.add(JsonMapper.getInstance().convert(stream, StreamObject.class));
        }
        return found;
    }

    /**
     * Unpublishes the matching published streams.
     */
    public void terminate(Map<String, Object> params) {
        List<Stream> found = filter(params);
        // Unpublished matches are dropped after filtering, so a filter that matches only
        // unpublished streams passes filter but still ends in 404 here.
        found.removeIf(stream -> !stream.isPublished());
        if (found.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        for (Stream stream : found) {
            MediaSession session = MediaSessionRegistry.getInstance().getById(stream.getMediaSessionId());
            // A stream whose session has left the registry by now is skipped without an error.
            if (session != null) {
                WCS4Handler.unpublish(session);
            }
        }
    }

    /**
     * Records the published stream of "mediaSessionId" into record_dir as
     * stream-{mediaSessionId}-{login of its client}.
     */
    public void startRecording(Map<String, Object> params) {
        MediaSession session = MediaSessionRegistry.getInstance().getById(String.valueOf(params.get("mediaSessionId")));
        // session and config are null-checked in turn, so an unknown mediaSessionId leaves login
        // null instead of throwing, and the condition below answers 404.
        MediaConfig config = session == null ? null : session.getMediaClient().getMediaConfig();
        String login = config == null ? null : config.getClientConfig().getLogin();
        // An unknown id and a false result from startRecording both get the same 404 with the
        // publish-not-found message.
        if (session == null || !session.startRecording("stream-{mediaSessionId}-" + login)) {
            throw new NotFoundException(PUBLISH_NOT_FOUND);
        }
    }

    public void stopRecording(Map<String, Object> params) {
        MediaSession session = MediaSessionRegistry.getInstance().getById(String.valueOf(params.get("mediaSessionId")));
        // Stopping an unknown session does nothing and never answers 404.
        if (session != null) {
            session.stopRecording();
        }
    }

    /**
     * A PNG of the published stream's next key frame.
     */
    public SnapshotData snapshot(Map<String, Object> params) {
        MediaSession session = WCS4Handler.publisherOf(String.valueOf(params.get("streamName")));
        // Only a stream with a publisher can be snapshotted; any other name gives 404.
        if (session == null) {
            throw new NotFoundException(NOT_FOUND);
        }
        CompletableFuture<MediaFrame> keyFrame = new CompletableFuture<>();
        // The listener completes the future with the first H264Frame the session passes. Later
        // calls to complete have no effect, so only that frame is used.
        FrameListener listener = (publisher, frame) -> {
            if (frame instanceof H264Frame) {
                keyFrame.complete(frame);
            }
        };
        // The listener is attached before the wait so no frame arriving from here on is missed,
        // and the finally below removes it on every path.
        session.addListener(listener);
        try {
            // get blocks the calling REST worker thread for up to SNAPSHOT_TIMEOUT_MS = 5000 ms. A
            // timeout throws TimeoutException, which becomes 500 below, like a decode failure.
            return new SnapshotData(Base64.encodeBase64String(png(session, keyFrame.get(SNAPSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS))));
        } catch (Exception e) {
            throw new InternalErrorException("Can not take a snapshot of " + session.getName() + ": " + e);
        } finally {
            session.removeListener(listener);
        }
    }

    private static byte[] png(MediaSession session, MediaFrame frame) throws TranscoderException, IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The decoder gets each of SPS and PPS prefixed with the start code 0 0 0 1, followed by
        // the frame, so it has the parameter sets needed to decode this one frame.
        for (byte[] parameterSet : new byte[][]{session.getSps(), session.getPps()}) {
            data.writeBytes(new byte[]{0, 0, 0, 1});
            data.writeBytes(parameterSet);
        }
        data.writeBytes(frame.getData(true));
        // A fresh decoder is made for each snapshot and closed in the finally below, even when
        // decode throws.
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        DecoderResult picture;
        try {
            picture = decoder.decode(data.toByteArray(), frame.getTimestamp(), frame.getSyncTime(), 0, 0, FrameType.videoFrameKey);
        } finally {
            decoder.close();
        }
        // A null result means no picture came out of this frame; snapshot answers it with 500.
        if (picture == null) {
            throw new TranscoderException("No picture decoded");
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        // The picture is read as planar 4:2:0: Y for every pixel, then U and V at half width and
        // half height, both rounded up. For a 5×3 picture, chromaWidth = 3, the U plane starts at
        // 15 and V at 15 + 3 × 2 = 21.
        int chromaWidth = (width + 1) / 2;
        int u = width * height;
        int v = u + chromaWidth * ((height + 1) / 2);
        ByteBuffer yuv = picture.getData();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each 2×2 pixel block shares one chroma sample: pixel (3, 1) reads chroma index
                // 1/2 × 3 + 3/2 = 0 + 1 = 1.
                int chroma = y / 2 * chromaWidth + x / 2;
                // & 0xFF reads each byte as 0–255, and subtracting 128 centres Cb and Cr on zero.
                double luma = yuv.get(y * width + x) & 0xFF;
                double cb = (yuv.get(u + chroma) & 0xFF) - 128;
                double cr = (yuv.get(v + chroma) & 0xFF) - 128;
                // These are the standard BT.601 YCbCr-to-RGB coefficients; each channel is clamped
                // to 0–255 and packed as 0xRRGGBB.
                image.setRGB(x, y, rgb(luma + 1.402 * cr) << 16 | rgb(luma - 0.344 * cb - 0.714 * cr) << 8 | rgb(luma + 1.772 * cb));
            }
        }
        // Releases the decoded picture once its pixels have been copied into the image.
        picture.decrementRef();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static int rgb(double value) {
        // Clamps, then truncates: 300.7 gives 255, -12.3 gives 0 and 100.9 gives 100.
        return (int) Math.max(0, Math.min(255, value));
    }

    private static List<Stream> filter(Map<String, Object> params) {
        List<Stream> found = new ArrayList<>();
        for (Stream stream : MediaSessionRegistry.getInstance().getStreams()) {
            // A key absent from params matches every stream. A present key compares as text, so
            // "published": true and "published": "true" select the same streams.
            if (matches(params.get("name"), stream.getName()) && matches(params.get("mediaSessionId"), stream.getMediaSessionId())
                    && matches(params.get("status"), stream.getStatus()) && matches(params.get("published"), stream.isPublished())) {
                found.add(stream);
            }
        }
        if (found.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        return found;
    }

    private static boolean matches(Object wanted, Object value) {
        // String.valueOf makes a wanted 5 equal a value "5", and a null value equal only the
        // wanted text "null".
        return wanted == null || String.valueOf(wanted).equals(String.valueOf(value));
    }
}
